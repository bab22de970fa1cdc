/*
 * Loads one saved cache file into a new AudioCacheMap on the IntentService worker thread, handling
 * one intent at a time, and reports the outcome by local broadcast. The outcome name is appended
 * to the broadcast action, and MERGE_AND_DELETE goes back as received so that the receiver decides
 * what to do with the map.
 */
package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private cache file FILENAME into a new map on the IntentService worker thread,
 * registers it with AudioCacheService under that name, and answers LOADED, FILE_NOT_FOUND or
 * ERROR, each with FILENAME and MERGE_AND_DELETE as received.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "LOADED";
        try (InputStream in = this.openFileInput(fileName)) {
            // Built with no listener, so items dropped because the file holds more than the cache
            // size have their downloaded files deleted without any report.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
            map.readFrom(in);
            // Registered only after a full read, so a parse failure never replaces a map already
            // registered under this name.
            AudioCacheService.registerMap(fileName, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", fileName);
        broadcast.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
