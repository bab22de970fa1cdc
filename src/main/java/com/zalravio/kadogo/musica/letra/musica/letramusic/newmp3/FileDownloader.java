/*
 * A download is an intent with no action: onHandleIntent checks for a cancel, refuses an existing
 * file unless OVERWRITE is set, rejects HTTP errors and listed content types, then copies the body
 * in 64 KiB chunks with a PROGRESS broadcast after each. Every outcome goes out through
 * broadcast(), so it carries the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 * onStartCommand only records cancel times, and the worker reads them through isCancelled before
 * starting and between chunks.
 */
package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL to one path per intent, one at a time on the IntentService worker thread, and
 * reports through local broadcasts. CANCEL is acted on in onStartCommand, on the main thread, so
 * it reaches the running download as well as the queued ones.
 */
public class FileDownloader extends IntentService {
    /**
     * Every action, extra and broadcast name is this prefix plus a suffix, so senders and
     * receivers must build names the same way.
     */
    private static final String PREFIX = "com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";

    // The time of the last cancel of each URL; it cancels the downloads of that URL asked for
    // before it.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel without TIMESTAMP takes the current time, so it cancels every request for that
        // URL made until now; a later cancel for the same URL overwrites the earlier time.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA_FROM_URI) != null) {
            this.cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // Every intent is still queued for the worker, cancels included, and onHandleIntent drops
        // the ones that have an action.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = this.cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request without TIMESTAMP counts as 0, so any recorded cancel of its URL cancels it; a
        // request stamped after the cancel runs, for example 2000 against a cancel at 1500.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only actionless intents are downloads; the CANCEL intents queued by onStartCommand end
        // here.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        if (this.isCancelled(intent)) {
            this.send(intent, "CANCELLED");
            return;
        }
        this.send(intent, "DOWNLOADING");
        File file = new File(toPath);
        if (file.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            this.sendError(intent, "File exists: " + toPath);
            return;
        }
        // Stays false until the output is about to be opened, so a failure while connecting leaves
        // an existing file in place, even one that OVERWRITE would replace.
        boolean writing = false;
        try {
            URLConnection connection = new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));
            // Only HTTP connections are checked; a 404, for example, becomes the error message
            // "HTTP 404" before any file is opened.
            if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() >= 400) {
                this.sendError(intent, "HTTP " + ((HttpURLConnection) connection).getResponseCode());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> badTypes = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters and case are dropped before the lookup: "Text/HTML; charset=UTF-8" is
            // compared as "text/html", so the list must hold lower-case types.
            if (type != null && badTypes != null && badTypes.contains(type.split(";")[0].trim().toLowerCase())) {
                this.sendError(intent, "Unacceptable type: " + type);
                return;
            }
            // This is -1 when the server gives no length, and it is sent unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long progress = 0;
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // Checked before writing each chunk, so a cancel stops the copy within one 64
                    // KiB read.
                    if (this.isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    Intent progressIntent = this.broadcast(intent, "PROGRESS");
                    progressIntent.putExtra(PREFIX + "extra.PROGRESS_BYTES", progress);
                    progressIntent.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                    this.localBroadcastManager.sendBroadcast(progressIntent);
                }
            }
            // Checked again after the streams close, so a cancel seen in the loop, or one arriving
            // just after it, deletes the partly or fully written file.
            if (this.isCancelled(intent)) {
                file.delete();
                this.send(intent, "CANCELLED");
                return;
            }
            Intent downloaded = this.broadcast(intent, "DOWNLOADED");
            downloaded.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
            Parcelable autoplayIntent = intent.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT");
            downloaded.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplayIntent);
            this.localBroadcastManager.sendBroadcast(downloaded);
        } catch (IOException e) {
            if (writing) {
                file.delete();
            }
            this.sendError(intent, e.toString());
        }
    }

    // A broadcast of the given kind carrying the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
    private Intent broadcast(Intent request, String kind) {
        Intent intent = new Intent(BROADCAST + kind);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        for (String extra : new String[]{EXTRA_FROM_URI, PREFIX + "extra.TO_PATH", PREFIX + "extra.AUDIO_CACHE_FILENAME"}) {
            intent.putExtra(extra, request.getStringExtra(extra));
        }
        return intent;
    }

    private void send(Intent request, String kind) {
        this.localBroadcastManager.sendBroadcast(this.broadcast(request, kind));
    }

    private void sendError(Intent request, String message) {
        Intent intent = this.broadcast(request, "ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        this.localBroadcastManager.sendBroadcast(intent);
    }
}
