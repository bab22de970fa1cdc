/*
 * Updates one key of a cache file on the IntentService worker thread while in the foreground, then
 * reports by local broadcast. The map comes from AudioCacheService when one is registered,
 * otherwise from reading the file, otherwise it starts empty; after setPath, setDownloaded and
 * setStatus it is written back whole. The broadcast starts as ERROR and becomes SAVED only after
 * the write, so any IOException leaves ERROR carrying only KEY.
 */
package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED records a finished download in a cache file other than the current one: KEY is
 * marked downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one in
 * the file, else a new one), and the file is written. It answers SAVED with KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.";
    // Its own id, so that ending this foreground leaves the download notification in place.
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action returns before startForeground, so no notification is
        // shown.
        if (intent == null || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        // Started with startForegroundService, so it runs in the foreground while it writes.
        this.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).setOnlyAlertOnce(true).build());
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            if (map == null) {
                // A map built here has no listener and is not registered, so its changes reach
                // only the file.
                map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
                try (InputStream in = this.openFileInput(fileName)) {
                    map.readFrom(in);
                } catch (FileNotFoundException e) {
                    // no file yet: the new map starts it
                }
            }
            // On an unknown key this adds the item through item(), which can evict the least
            // recently used item and delete its file. setStatus then reports DOWNLOADED to the
            // map's statusCallback, if one is set.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = this.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                map.writeTo(out);
            }
            // setAction turns the same intent into the success broadcast.
            broadcast.setAction(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra(PREFIX + "extra.PATH", path);
            broadcast.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
            // Passed through unchanged, possibly null, for the receiver.
            Parcelable autoplayIntent = intent.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT");
            broadcast.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplayIntent);
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.stopForeground(true);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
