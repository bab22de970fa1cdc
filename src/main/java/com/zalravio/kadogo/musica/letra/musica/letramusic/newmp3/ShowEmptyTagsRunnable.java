/*
 * Resets the track state on audio and fills it with item's title and URL but blank tag fields,
 * then shows the track panel, marks track info as present, refreshes the display and swaps dialog
 * 3 for dialog 2.
 */
package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

final class ShowEmptyTagsRunnable implements Runnable {
    final Audio473146 audio;
    final AudioItem item;

    ShowEmptyTagsRunnable(Audio473146 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackState();
        audio.itemTitle = item.title;
        audio.tagTitle = "";
        audio.tagArtist = "";
        audio.tagAlbum = "";
        audio.tagComment = "";
        audio.itemUrl = item.url;
        audio.showTrackPanel();
        audio.hasTrackInfo = true;
        audio.updateDisplay();
        audio.showDialog(2);
    }
}
