/*
 * Holds one cache entry's mutable state, which AudioCacheMap reads and changes under its lock; a
 * new item starts READY, with no path, not downloaded and index -1.
 */
package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

/**
 * One track of the audio cache: where it comes from, where its file is, and how far it got.
 */
public class CacheItem {
    public enum Status {
        QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    public final String url;
    public String path = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int index = -1;

    CacheItem(String url) {
        this.url = url;
    }

    // The item for a URL that the cache does not hold: no path, not downloaded.
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
