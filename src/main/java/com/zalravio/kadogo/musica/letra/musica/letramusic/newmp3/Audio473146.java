/*
 * Shows a track's tags in a panel dialog. onCreate shows the indeterminate dialog 3 and starts a
 * loader thread for the intent's URL. The load result reaches onAudioTrackInfo, which hands it to
 * AudioTrackInfo.showOn so that one handler runs on the UI thread. The fields hold the text that
 * showTrackPanel copies into the panel and that updateDisplay puts on the screen, and
 * resetTrackState blanks all of them between tracks.
 */
package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the tags of the track whose URL the activity is started with. Dialog 3 shows while the tag
 * is read; dialog 2 is the track panel.
 */
public class Audio473146 extends Activity {
    String retryUrl;
    String itemTitle = "";
    String itemUrl = "";
    String tagTitle = "";
    String tagArtist = "";
    String tagAlbum = "";
    String tagComment = "";
    boolean hasTrackInfo;

    private View trackPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.track_info);
        // Inflated once with no parent, so this one view is dialog 2's content and showTrackPanel
        // can fill it before or after the dialog is shown.
        this.trackPanel = this.getLayoutInflater().inflate(R.layout.track_panel, null);
        AudioItem item = AudioItem.fromIntent(this.getIntent());
        this.showDialog(3);
        AudioTrackInfoLoader.start(this, item.url, new AudioTrackLoadCallback(this, item), new UnableToGetTrackInfoRunnable(this));
    }

    // Called on the loader's thread; the screen changes on the UI thread.
    void onAudioTrackInfo(AudioItem item, AudioTrackInfo info) {
        // A track with no tag runs the empty-tags runnable, an unreadable tag runs the failure
        // runnable, and any other track runs the tags listener.
        info.showOn(this, new ShowEmptyTagsRunnable(this, item), new UnableToGetTrackInfoRunnable(this), new TrackTagsListener(this, item));
    }

    void resetTrackState() {
        this.itemTitle = "";
        this.itemUrl = "";
        this.tagTitle = "";
        this.tagArtist = "";
        this.tagAlbum = "";
        this.tagComment = "";
        this.hasTrackInfo = false;
    }

    void updateDisplay() {
        ((TextView) this.findViewById(R.id.current_track)).setText(this.itemTitle);
    }

    void showTrackPanel() {
        ((TextView) this.trackPanel.findViewById(R.id.item_title)).setText(this.itemTitle);
        ((TextView) this.trackPanel.findViewById(R.id.item_url)).setText(this.itemUrl);
        ((TextView) this.trackPanel.findViewById(R.id.tag_title)).setText(this.tagTitle);
        ((TextView) this.trackPanel.findViewById(R.id.tag_artist)).setText(this.tagArtist);
        ((TextView) this.trackPanel.findViewById(R.id.tag_album)).setText(this.tagAlbum);
        ((TextView) this.trackPanel.findViewById(R.id.tag_comment)).setText(this.tagComment);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The Activity calls this once per id and keeps the dialog until removeDialog, so dialog 2
        // keeps showing the same panel view.
        if (id == 2) {
            return new AlertDialog.Builder(this).setView(this.trackPanel).create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            return progress;
        }
        return super.onCreateDialog(id);
    }
}
