/*
 * Runs AudioCacheService under Robolectric against files in app storage. The tests cover saving
 * the current map and reading it back in a fresh service, loading missing or malformed files,
 * merging another file into the current map, and recording a finished download in the cache file
 * that was current when it started. Each test binds through LocalBinder, steps queued work with
 * Host.deliverNext or deliverAll, and waits on broadcasts in the list from Host.record.
 */
package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

import static com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.Host.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    private static final String URL = "http://example.invalid/music/song.mp3";
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private List<Intent> got;

    @Before
    public void bind() {
        Host.reset();
        got = Host.record("AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED", "AudioCache.broadcast.ERROR",
                "AudioCache.broadcast.DOWNLOADED");
        bindNew();
    }

    @SuppressWarnings("unchecked")
    private void bindNew() {
        // Creates a fresh service instance and takes it straight from its binder.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    // Switches to a cache file that doesn't exist yet, its load answered.
    private void switchToNew(String fileName) throws Exception {
        service.setCurrentFile(fileName);
        Host.deliverAll();
        // A file that does not exist yet loads with ERROR, which is awaited and cleared so that
        // later checks read got from index zero.
        Host.until(got, "AudioCache.broadcast.ERROR");
        got.clear();
    }

    private AudioCacheMap read(String fileName) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        try (InputStream in = Host.app().openFileInput(fileName)) {
            map.readFrom(in);
        }
        return map;
    }

    @Test
    public void savesTheCurrentItemsAndLoadsThemBack() throws Exception {
        switchToNew("saved");
        service.setItemIndex(URL, 4, CacheItem.Status.DOWNLOADED);
        service.setDownloaded(URL, true);
        // The path is set on the map registered under "saved", the one the service now uses as
        // current.
        AudioCacheService.getMap("saved").setPath(URL, "/music/song.mp3");
        controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "saved")).startCommand(0, 1);
        Host.deliverNext();
        Host.until(got, "AudioCache.broadcast.SAVED");
        assertEquals("saved", got.get(0).getStringExtra(P + "extra.FILENAME"));

        Intent onlyIfChanged = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true);
        controller.withIntent(onlyIfChanged).startCommand(0, 2);
        // Nothing changed since that save, so ONLY_IF_CHANGED starts no service at all.
        assertNull(shadowOf(Host.app()).getNextStartedService());

        // A new process: nothing registered, the file read by the loader.
        controller.destroy();
        AudioCacheService.registerMap("saved", null);
        bindNew();
        service.setCurrentFile("saved");
        Host.deliverNext();
        Host.until(got, "AudioCache.broadcast.LOADED");
        // All five fields written in the first half must survive the round trip: url, path,
        // downloaded, status and index 4.
        CacheItem item = service.getItem(URL);
        assertEquals(URL, item.url);
        assertEquals("/music/song.mp3", item.path);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(4, item.index);

        // Switching away saves the current file first.
        service.setCurrentFile("next");
        // The save is a started AudioCacheSaver for the old file name, and the old file's URL is
        // gone from the new current map.
        Intent save = shadowOf(Host.app()).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("saved", save.getStringExtra(P + "extra.FILENAME"));
        assertFalse(service.contains(URL));
    }

    @Test
    public void theLastDownloadEndingSavesTheCurrentFile() throws Exception {
        // The server sends 1000 bytes; CountDownLatch(0) is already released, so awaiting it never
        // blocks.
        HttpServer server = Host.serve(new byte[1000], new CountDownLatch(0));
        try {
            switchToNew("downloads");
            String url = Host.url(server, "/song.mp3");
            service.download(url);
            // The first step runs the download, and the second runs the save that follows once no
            // download is left.
            Host.deliverNext();
            Host.until(got, "AudioCache.broadcast.DOWNLOADED");
            Host.deliverNext();
            Host.until(got, "AudioCache.broadcast.SAVED");
            assertTrue(read("downloads").isDownloaded(url));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aMissingOrUnreadableFileGivesError() throws Exception {
        // These bytes are not a cache; this file and a name with no file at all must both end in
        // an ERROR broadcast.
        try (OutputStream out = Host.app().openFileOutput("unreadable", Context.MODE_PRIVATE)) {
            out.write("not a cache".getBytes());
        }
        for (String fileName : new String[]{"missing", "unreadable"}) {
            controller.withIntent(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", fileName)).startCommand(0, 1);
            Host.deliverNext();
            Host.until(got, "AudioCache.broadcast.ERROR");
            got.clear();
        }
    }

    @Test
    public void mergesAnotherFileIntoTheCurrentMapAndDeletesIt() throws Exception {
        switchToNew("current");
        // The current map holds URL as READY and the other file holds a different URL as
        // DOWNLOADED, so after the merge both must be present and the merged file deleted.
        service.setStatus(URL, CacheItem.Status.READY);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("http://example.invalid/other.mp3", CacheItem.Status.DOWNLOADED);
        try (OutputStream out = Host.app().openFileOutput("other", Context.MODE_PRIVATE)) {
            other.writeTo(out);
        }
        service.mergeFromFile("other");
        Host.deliverNext();
        Host.until(got, "AudioCache.broadcast.LOADED");
        assertTrue(service.contains(URL));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("http://example.invalid/other.mp3").status);
        Host.until(() -> !Host.app().getFileStreamPath("other").exists());

        service.mergeFromFile("absent");
        Host.deliverNext();
        // A missing file is remembered under the key notfound_ plus its name in the
        // AudioCacheService preferences, so the second merge of it starts no service.
        Host.until(() -> Host.app().getSharedPreferences("AudioCacheService", 0).contains("notfound_absent"));
        service.mergeFromFile("absent");
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        HttpServer server = Host.serve(new byte[1000], new CountDownLatch(0));
        try {
            switchToNew("first");
            String url = Host.url(server, "/song.mp3");
            service.download(url);
            // The download request is captured while first is current and run only after switching
            // to second.
            Intent download = shadowOf(Host.app()).getNextStartedService();
            service.setCurrentFile("second");
            Host.deliverAll();
            Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
            Host.until(() -> shadowOf(Host.app()).peekNextStartedService() != null);
            Intent update = shadowOf(Host.app()).peekNextStartedService();
            // Finishing the download starts AudioCacheUpdater to set the flag, rather than writing
            // to the current map.
            assertEquals(P + "AudioCacheUpdater.action.SET_DOWNLOADED", update.getAction());
            Host.deliverNext();
            Host.until(got, "AudioCache.broadcast.DOWNLOADED");
            assertEquals(url, Host.last(got, "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
            // The flag lands in first's file, and second, now current, never gains the URL.
            assertTrue(read("first").isDownloaded(url));
            assertFalse(service.contains(url));
        } finally {
            server.stop(0);
        }
    }
}
