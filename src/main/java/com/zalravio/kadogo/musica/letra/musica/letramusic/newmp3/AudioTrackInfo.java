package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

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
