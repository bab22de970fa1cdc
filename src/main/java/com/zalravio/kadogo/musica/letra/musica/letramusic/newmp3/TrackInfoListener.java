/*
 * Is handed a TrackTags value holding a track's title, artist and album.
 */
package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

interface TrackInfoListener {
    void onTrackTags(TrackTags tags);
}
