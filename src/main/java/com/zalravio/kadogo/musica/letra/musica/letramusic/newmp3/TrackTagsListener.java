/*
 * Resets audio's track state and fills it with item's title and URL plus the tag title, artist and
 * album; null tags blank those three fields, and the comment is always cleared. It then shows the
 * track panel, marks track info as present, refreshes the display and swaps dialog 3 for dialog 2.
 */
package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

final class TrackTagsListener implements TrackInfoListener {
    final Audio473146 audio;
    final AudioItem item;

    TrackTagsListener(Audio473146 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackTags(TrackTags trackTags) {
        audio.removeDialog(3);
        audio.resetTrackState();
        audio.itemTitle = item.title;
        if (trackTags != null) {
            audio.tagTitle = trackTags.title;
            audio.tagArtist = trackTags.artist;
            audio.tagAlbum = trackTags.album;
        } else {
            audio.tagTitle = "";
            audio.tagArtist = "";
            audio.tagAlbum = "";
        }
        audio.tagComment = "";
        audio.itemUrl = item.url;
        audio.showTrackPanel();
        audio.hasTrackInfo = true;
        audio.updateDisplay();
        audio.showDialog(2);
    }
}
