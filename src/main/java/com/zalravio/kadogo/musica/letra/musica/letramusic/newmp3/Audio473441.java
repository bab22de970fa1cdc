package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Opens the tags of the track whose URL the activity is started with for editing. Dialog 3 shows
 * while the tag is read; dialog 2 is the tag editor.
 */
public class Audio473441 extends Activity {
    String retryUrl;
    String selectedPath = "";
    String selectedTitle = "";
    String tagTitle = "";
    String tagArtist = "";
    String tagAlbum = "";
    String tagGenre = "";
    boolean editingTags;

    private View tagEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.track_info);
        this.tagEditor = this.getLayoutInflater().inflate(R.layout.track_tag_editor, null);
        AudioItem item = AudioItem.fromIntent(this.getIntent());
        this.showDialog(3);
        AudioTrackInfoLoader.start(this, item.url, new Audio473441$16(this, item), new Audio473441$19(this));
    }

    // The loaded track: called on the loader's thread; the screen changes on the UI thread.
    static void access$3300(Audio473441 audio, AudioItem item, AudioTrackInfo track) {
        track.showOn(audio, new Audio473441$18(audio, item), new Audio473441$19(audio), new Audio473441$17(audio, item));
    }

    // Clears the last track's state.
    static void access$5300(Audio473441 audio) {
        audio.selectedPath = "";
        audio.selectedTitle = "";
        audio.tagTitle = "";
        audio.tagArtist = "";
        audio.tagAlbum = "";
        audio.tagGenre = "";
        audio.editingTags = false;
    }

    // Puts the fields into the tag editor.
    static void access$5100(Audio473441 audio) {
        ((TextView) audio.tagEditor.findViewById(R.id.item_title)).setText(audio.selectedTitle);
        ((TextView) audio.tagEditor.findViewById(R.id.item_path)).setText(audio.selectedPath);
        ((TextView) audio.tagEditor.findViewById(R.id.tag_title)).setText(audio.tagTitle);
        ((TextView) audio.tagEditor.findViewById(R.id.tag_artist)).setText(audio.tagArtist);
        ((TextView) audio.tagEditor.findViewById(R.id.tag_album)).setText(audio.tagAlbum);
        ((TextView) audio.tagEditor.findViewById(R.id.tag_genre)).setText(audio.tagGenre);
    }

    // Shows the current track on the screen.
    static void access$5500(Audio473441 audio) {
        ((TextView) audio.findViewById(R.id.current_track)).setText(audio.selectedTitle);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            return new AlertDialog.Builder(this).setView(this.tagEditor).create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            return progress;
        }
        return super.onCreateDialog(id);
    }
}
