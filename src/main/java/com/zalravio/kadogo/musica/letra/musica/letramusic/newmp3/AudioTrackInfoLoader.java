/*
 * Fetches a track's ID3v2 tag through URLConnection and reports through AudioLoadCallback. start
 * wraps load in a new thread and posts the failure runnable to the UI thread. Only the 10-byte
 * header and the tag body are read before the stream is closed.
 */
package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

import android.app.Activity;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the ID3v2 tag at the start of a track (http, https or file URL), and no more of it.
 */
final class AudioTrackInfoLoader {
    static final int ERROR_IO = -1;
    static final int ERROR_NOT_FOUND = -2;
    static final int ERROR_TIMEOUT = -3;

    interface AudioLoadCallback {
        void onLoaded(AudioTrackInfo track);

        void onError(String url, int errorCode);
    }

    private AudioTrackInfoLoader() {
    }

    // Loads on a new thread; when the load fails, onFailure runs on the activity's UI thread.
    static void start(final Activity activity, final String url, final AudioLoadCallback callback, final Runnable onFailure) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!load(url, callback)) {
                    activity.runOnUiThread(onFailure);
                }
            }
        }).start();
    }

    /**
     * Runs on the caller's thread and reports to callback: onLoaded with the tag, or with none when
     * the track has no ID3v2 header, else onError with the URL and an error code. Returns whether
     * it loaded.
     */
    static boolean load(String url, AudioLoadCallback callback) {
        int errorCode;
        try {
            URLConnection connection = new URL(url).openConnection();
            // Both timeouts are 15 seconds; a connect or read that stalls longer raises
            // SocketTimeoutException and gives ERROR_TIMEOUT.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            byte[] tag = null;
            try (DataInputStream in = new DataInputStream(connection.getInputStream())) {
                byte[] header = new byte[10];
                // A track shorter than 10 bytes throws EOFException here, which is reported as
                // ERROR_IO.
                in.readFully(header);
                if (header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
                    // The size is syncsafe: 7 bits a byte, without the header and the footer.
                    int size = (header[6] & 0x7f) << 21 | (header[7] & 0x7f) << 14 | (header[8] & 0x7f) << 7 | (header[9] & 0x7f);
                    tag = new byte[10 + size + ((header[5] & 0x10) != 0 ? 10 : 0)];
                    System.arraycopy(header, 0, tag, 0, 10);
                    in.readFully(tag, 10, tag.length - 10);
                }
            }
            callback.onLoaded(new AudioTrackInfo(tag));
            return true;
        } catch (FileNotFoundException e) {
            errorCode = ERROR_NOT_FOUND;
        } catch (SocketTimeoutException e) {
            errorCode = ERROR_TIMEOUT;
        } catch (IOException e) {
            errorCode = ERROR_IO;
        }
        callback.onError(url, errorCode);
        return false;
    }
}
