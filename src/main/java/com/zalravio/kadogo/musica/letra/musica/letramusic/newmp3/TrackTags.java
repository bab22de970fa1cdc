/*
 * Holds a track's title, artist and album in final fields set once by the constructor.
 */
package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

final class TrackTags {
    final String title;
    final String artist;
    final String album;

    TrackTags(String title, String artist, String album) {
        this.title = title;
        this.artist = artist;
        this.album = album;
    }
}
