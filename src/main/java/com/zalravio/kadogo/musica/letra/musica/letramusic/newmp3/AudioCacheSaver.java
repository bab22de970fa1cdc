/*
 * Saves a registered cache map to app-private storage on the IntentService worker thread, keeping
 * the service in the foreground for the write, and reports by local broadcast. A name with no
 * registered map, or a write that fails, gives ERROR, and the file is opened only when a map
 * exists.
 */
package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to the app-private file of that name, on the
 * IntentService worker thread, and answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.";
    // Its own id, so that ending this foreground leaves the download notification in place.
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Started with startForegroundService, so it runs in the foreground while it writes.
        this.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).setOnlyAlertOnce(true).build());
        // The map is looked up, not loaded, so a name with no registered map can't be saved.
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        String result = "ERROR";
        if (map != null) {
            // MODE_PRIVATE replaces the file's content, so the file holds only this write.
            try (OutputStream out = this.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                map.writeTo(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // true removes the notification along with the foreground state; this runs on both
        // outcomes, before the broadcast.
        this.stopForeground(true);
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
