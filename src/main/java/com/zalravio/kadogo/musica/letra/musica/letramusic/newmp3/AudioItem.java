/*
 * Holds a track's title, URL and path, built from the intent that starts a screen.
 */
package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

import android.content.Intent;
import android.net.Uri;

// One track as a screen shows it.
final class AudioItem {
    final String title;
    final String url;
    final String path;

    AudioItem(String title, String url, String path) {
        this.title = title;
        this.url = url;
        this.path = path;
    }

    // The track an activity is started on: its URL is the data, its title EXTRA_TITLE, else the
    // URL's last segment.
    static AudioItem fromIntent(Intent intent) {
        Uri uri = intent.getData();
        String title = intent.getStringExtra(Intent.EXTRA_TITLE);
        return new AudioItem(title != null ? title : uri.getLastPathSegment(), uri.toString(), uri.getPath());
    }
}
