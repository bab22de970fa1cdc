/*
 * Exercises AudioCacheService through its binder under Robolectric. The tests cover the
 * notification channel made on creation, the item setters and their STATUS_CHANGE broadcasts,
 * deleting a downloaded item's file, and eviction once the current map passes its capacity. The
 * downloaded helper makes the current map hold one downloaded item whose empty file really exists,
 * so deletions can be checked on disk.
 */
package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

import static com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.Host.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String URL = "http://example.invalid/music/song.mp3";
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    @SuppressWarnings("unchecked")
    public void bind() {
        Host.reset();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    // A downloaded item of the current map whose file exists.
    private File downloaded(String cacheFile, String url) throws Exception {
        service.setCurrentFile(cacheFile);
        // The file is named after the cache file, for example delete.mp3, inside the service's
        // directory.
        File file = new File(service.getDirectory(), cacheFile + ".mp3");
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        // The path goes on the registered map directly, and setDownloaded then marks the item.
        AudioCacheService.getMap(cacheFile).setPath(url, file.getAbsolutePath());
        service.setDownloaded(url, true);
        return file;
    }

    @Test
    public void createsItsNotificationChannelNamedByTheStringResource() {
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id is audio_cache, and its name must be the string resource, not hard-coded
        // text.
        NotificationChannel channel = manager.getNotificationChannel("audio_cache");
        assertEquals(Host.app().getString(R.string.audio_manager_notification_channel), channel.getName().toString());
    }

    @Test
    public void bindingReadsAndSetsItems() {
        List<Intent> changes = Host.record("AudioCache.broadcast.STATUS_CHANGE");
        service.setStatus(URL, CacheItem.Status.QUEUED);
        service.setItemIndex(URL, 3);
        service.setDownloaded(URL, true);
        service.setItemIndex("other", 5, CacheItem.Status.ERROR);
        // The test expects two STATUS_CHANGE broadcasts from these four calls: QUEUED for URL
        // first, then ERROR.
        Host.until(() -> changes.size() == 2);
        assertEquals("QUEUED", changes.get(0).getStringExtra(P + "extra.STATUS"));
        assertEquals(URL, changes.get(0).getStringExtra(P + "extra.FILE"));
        assertEquals("ERROR", changes.get(1).getStringExtra(P + "extra.STATUS"));
        assertEquals(3, service.getItem(URL).index);
        assertEquals(CacheItem.Status.QUEUED, service.getItem(URL).status);
        assertTrue(service.contains(URL) && service.isDownloaded(URL));
        assertFalse(service.contains("missing") || service.isDownloaded("missing"));
        // An unknown URL gives an empty path, not null.
        assertEquals("", service.getFilePath("missing"));
        // The directory is the public Music directory of external storage.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath(), service.getDirectory());
    }

    @Test
    public void deleteRemovesTheFileOfADownloadedItemOnly() throws Exception {
        File file = downloaded("delete", URL);
        assertEquals("delete.mp3", service.getFileName(URL));
        List<Intent> deleted = Host.record("AudioCache.broadcast.DELETED");
        // DELETE is a started command carrying the URL as FROM_URI; the DELETED broadcast returns
        // both FROM_URI and the deleted TO_PATH.
        controller.withIntent(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", URL)).startCommand(0, 1);
        Host.until(deleted, "AudioCache.broadcast.DELETED");
        assertFalse(file.exists());
        assertEquals(URL, deleted.get(0).getStringExtra(P + "extra.FROM_URI"));
        assertEquals(file.getAbsolutePath(), deleted.get(0).getStringExtra(P + "extra.TO_PATH"));
        // After deletion the item stays in the map as READY and is no longer marked downloaded.
        assertEquals(CacheItem.Status.READY, service.getItem(URL).status);
        assertFalse(service.isDownloaded(URL));

        service.setStatus("queued", CacheItem.Status.QUEUED);
        // An item that was never downloaded is not deleted: the call returns false and its QUEUED
        // status is untouched.
        assertFalse(service.deleteCached("queued"));
        assertEquals(CacheItem.Status.QUEUED, service.getItem("queued").status);
    }

    @Test
    public void aMapPastItsCapacityDeletesTheLeastRecentlyUsedFile() throws Exception {
        File file = downloaded("capacity", URL);
        List<Intent> deleted = Host.record("AudioCache.broadcast.DELETED");
        // cacheSize() new items plus the first one exceed the capacity by one, so the least
        // recently used item, the downloaded URL, is evicted and its file deleted.
        for (int i = 0; i < AudioCacheService.cacheSize(); i++) {
            service.setStatus("http://example.invalid/" + i, CacheItem.Status.READY);
        }
        Host.until(deleted, "AudioCache.broadcast.DELETED");
        assertFalse(file.exists());
        assertFalse(service.contains(URL));
        assertEquals(URL, deleted.get(0).getStringExtra(P + "extra.FROM_URI"));
    }
}
