/*
 * Names the stages of loading, expanding and saving a playlist and how each one ends.
 */
package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
