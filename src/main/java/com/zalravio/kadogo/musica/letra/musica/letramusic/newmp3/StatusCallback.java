/*
 * Tells a listener the new CacheItem.Status of the item at a URL.
 */
package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

public interface StatusCallback {
    void onStatusChanged(String url, CacheItem.Status status);
}
