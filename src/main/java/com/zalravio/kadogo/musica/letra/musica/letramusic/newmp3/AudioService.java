/*
 * Holds the last playlist handed over in a static volatile field, so any thread reads the latest
 * one; both methods simply replace it.
 */
package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

/**
 * The playlist managers hand the playlists they load and expand to AudioService, which keeps the
 * last one as its current playlist. Playback itself is not part of this code.
 */
public final class AudioService {
    static volatile Playlist currentPlaylist;

    private AudioService() {
    }

    static void playlistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void playlistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
