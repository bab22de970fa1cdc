/*
 * Checks AudioCacheMap on its own: least-recently-used eviction with file deletion, numbering of
 * file paths whose names are taken, and a merge that keeps the target's items.
 */
package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void dropsTheLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (url, path, success) -> deleted.add(url + " " + success));
        File file = File.createTempFile("track", ".mp3");
        map.setStatus("a", CacheItem.Status.READY);
        map.setPath("b", file.getAbsolutePath());
        map.setDownloaded("b", true);
        // Reading a marks it used, so with capacity 2 the third item, c, evicts b, whose file is
        // deleted and reported with success true.
        map.getItem("a");
        map.setStatus("c", CacheItem.Status.QUEUED);
        assertTrue(map.contains("a") && map.contains("c"));
        assertFalse(map.contains("b") || file.exists());
        assertEquals(List.of("b true"), deleted);
        // d now evicts a, which was never given a path or marked downloaded, and the listener
        // count stays at 1.
        map.setStatus("d", CacheItem.Status.QUEUED);
        assertFalse(map.contains("a"));
        assertEquals(1, deleted.size());
    }

    @Test
    public void numbersAFilePathWhoseNameIsTaken() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The name is the last path segment without the query: song.mp3.
        String first = map.createFilePath("http://example.invalid/music/song.mp3?x=1");
        assertEquals(new File(map.getDirectory(), "song.mp3").getAbsolutePath(), first);
        new File(first).getParentFile().mkdirs();
        new FileOutputStream(first).close();
        // song.mp3 now exists on disk, so the next path is numbered song-1.mp3.
        String second = map.createFilePath("http://example.invalid/other/song.mp3");
        assertEquals(new File(map.getDirectory(), "song-1.mp3").getAbsolutePath(), second);
        map.setPath("http://example.invalid/other/song.mp3", second);
        // song-1.mp3 is only recorded in the map and never created, yet it still counts as taken,
        // giving song-2.mp3.
        assertEquals(new File(map.getDirectory(), "song-2.mp3").getAbsolutePath(), map.createFilePath("http://example.invalid/song.mp3"));
    }

    @Test
    public void mergeAddsOnlyTheItemsTheTargetLacks() {
        AudioCacheMap target = new AudioCacheMap(10, null);
        target.setStatus("a", CacheItem.Status.DOWNLOADED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("a", CacheItem.Status.ERROR);
        other.setItemIndex("b", 7);
        // a keeps the target's DOWNLOADED over the other's ERROR, while b, absent from the target,
        // comes over with index 7.
        target.merge(other);
        assertEquals(CacheItem.Status.DOWNLOADED, target.getStatus("a"));
        assertEquals(7, target.getItem("b").index);
    }
}
