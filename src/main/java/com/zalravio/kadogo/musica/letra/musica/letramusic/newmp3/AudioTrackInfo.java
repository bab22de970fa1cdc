/*
 * Wraps the raw ID3v2 bytes that AudioTrackInfoLoader read, or null when there were none, and
 * parses them with mp3agic only when showOn runs. showOn picks one of three outcomes and posts it
 * to the UI thread.
 */
package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

import android.app.Activity;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v2TagFactory;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

// The ID3v2 tag read from the start of a track, or none.
final class AudioTrackInfo {
    private final byte[] tag;

    AudioTrackInfo(byte[] tag) {
        this.tag = tag;
    }

    boolean hasTag() {
        return this.tag != null;
    }

    /**
     * Hands the track's tags to listener on the activity's UI thread; with no tag, noTag runs there
     * instead, and with a tag that can't be read, unreadable.
     */
    void showOn(Activity activity, Runnable noTag, Runnable unreadable, final TrackInfoListener listener) {
        if (!this.hasTag()) {
            activity.runOnUiThread(noTag);
            return;
        }
        // Parsed on the calling thread, which for the loader is its worker thread, so the UI
        // thread receives only finished tags.
        final TrackTags tags = this.readTags();
        if (tags == null) {
            activity.runOnUiThread(unreadable);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onTrackTags(tags);
            }
        });
    }

    // The tag's title, artist and album, or null when the tag can't be read.
    TrackTags readTags() {
        try {
            ID3v2 id3 = ID3v2TagFactory.createTag(this.tag);
            return new TrackTags(id3.getTitle(), id3.getArtist(), id3.getAlbum());
        } catch (NoSuchTagException | UnsupportedTagException | InvalidDataException e) {
            return null;
        }
    }
}
