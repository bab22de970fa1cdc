/*
 * Loads a track's ID3 tag and opens it in an editor dialog. onCreate shows dialog 3 and starts the
 * loader thread with TrackLoadCallback. A loaded track goes through onAudioTrackInfo to showOn,
 * which runs EditTagsListener, EditEmptyTagsRunnable or TrackInfoErrorRunnable on the UI thread.
 * Both editor paths keep one order: remove dialog 3, reset the fields, set them from the item and
 * tags, copy them into the editor view, then show dialog 2.
 */
package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Opens the tags of the track whose URL the activity is started with for editing. Dialog 3 shows
 * while the tag is read; dialog 2 is the tag editor.
 */
public class Audio473441 extends Activity {
    /**
     * Set only by TrackLoadCallback.onError, on the loader's thread, for a timeout or an I/O
     * error.
     */
    String retryUrl;
    String selectedPath = "";
    String selectedTitle = "";
    String tagTitle = "";
    String tagArtist = "";
    String tagAlbum = "";
    String tagGenre = "";
    /**
     * True once an editor path has filled the fields; resetTrackState clears it.
     */
    boolean editingTags;

    private View tagEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.track_info);
        // Inflated once with no parent so one view is dialog 2's content; fillTagEditor writes
        // into it whether or not the dialog is showing yet.
        this.tagEditor = this.getLayoutInflater().inflate(R.layout.track_tag_editor, null);
        AudioItem item = AudioItem.fromIntent(this.getIntent());
        // Every outcome calls removeDialog(3), so the next showDialog(3) builds a new progress
        // dialog.
        this.showDialog(3);
        AudioTrackInfoLoader.start(this, item.url, new TrackLoadCallback(this, item), new TrackInfoErrorRunnable(this));
    }

    // The loaded track: called on the loader's thread; the screen changes on the UI thread.
    static void onAudioTrackInfo(Audio473441 audio, AudioItem item, AudioTrackInfo track) {
        // The same activity goes to all three handlers, and showOn runs only one of them for a
        // track.
        track.showOn(audio, new EditEmptyTagsRunnable(audio, item), new TrackInfoErrorRunnable(audio), new EditTagsListener(audio, item));
    }

    // Clears the last track's state.
    static void resetTrackState(Audio473441 audio) {
        audio.selectedPath = "";
        audio.selectedTitle = "";
        audio.tagTitle = "";
        audio.tagArtist = "";
        audio.tagAlbum = "";
        audio.tagGenre = "";
        audio.editingTags = false;
    }

    // Puts the fields into the tag editor.
    static void fillTagEditor(Audio473441 audio) {
        ((TextView) audio.tagEditor.findViewById(R.id.item_title)).setText(audio.selectedTitle);
        ((TextView) audio.tagEditor.findViewById(R.id.item_path)).setText(audio.selectedPath);
        ((TextView) audio.tagEditor.findViewById(R.id.tag_title)).setText(audio.tagTitle);
        ((TextView) audio.tagEditor.findViewById(R.id.tag_artist)).setText(audio.tagArtist);
        ((TextView) audio.tagEditor.findViewById(R.id.tag_album)).setText(audio.tagAlbum);
        ((TextView) audio.tagEditor.findViewById(R.id.tag_genre)).setText(audio.tagGenre);
    }

    // Shows the current track on the screen.
    static void updateDisplay(Audio473441 audio) {
        ((TextView) audio.findViewById(R.id.current_track)).setText(audio.selectedTitle);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The Activity calls this once per id until removeDialog(id), so dialog 2 keeps the same
        // editor view across shows, while dialog 3 is built again after each removal.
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

    /**
     * Links the loader to this activity. Both methods run on the loader's thread, so onLoaded only
     * forwards and leaves the UI work to showOn.
     */
    static final class TrackLoadCallback implements AudioTrackInfoLoader.AudioLoadCallback {
        final Audio473441 outer;
        final AudioItem item;

        TrackLoadCallback(Audio473441 audio, AudioItem item) {
            this.outer = audio;
            this.item = item;
        }

        @Override
        public final void onLoaded(AudioTrackInfo track) {
            Audio473441
                    .onAudioTrackInfo(this.outer, this.item, track);
        }

        /**
         * The loader calls this before it posts its failure runnable, so retryUrl is set by the
         * time TrackInfoErrorRunnable shows its toast.
         */
        @Override
        public final void onError(String url, int errorCode) {
            // Only a timeout or an I/O error records the url in retryUrl. Any other error code is
            // dropped without effect.
            if (errorCode == AudioTrackInfoLoader.ERROR_TIMEOUT || errorCode == AudioTrackInfoLoader.ERROR_IO) {
                this.outer.retryUrl = url;
            }
        }
    }

    /**
     * Runs on the UI thread through showOn with the parsed tags. showOn never passes null here,
     * because it runs the unreadable runnable instead.
     */
    static final class EditTagsListener implements TrackInfoListener {
        final Audio473441 outer;
        final AudioItem item;

        EditTagsListener(Audio473441 audio, AudioItem item) {
            this.outer = audio;
            this.item = item;
        }

        @Override
        public final void onTrackTags(TrackTags tags) {
            // Dialog 3 is removed first, and dialog 2 is shown only after every selected and tag field
            // is set.
            this.outer
                    .removeDialog(3);
            // The reset clears editingTags and every field, so nothing from a former track is left
            // in the fields set below.
            Audio473441
                    .resetTrackState(this.outer);
            this.outer
                    .selectedPath = this.item.path;
            // Null tags leave the tag fields blank. Genre is cleared in both cases.
            if (tags != null) {
                this.outer
                        .tagTitle = tags.title;
                this.outer
                        .tagArtist = tags.artist;
                this.outer
                        .tagAlbum = tags.album;
            } else {
                this.outer
                        .tagTitle = "";
                this.outer
                        .tagArtist = "";
                this.outer
                        .tagAlbum = "";
            }
            this.outer
                    .tagGenre = "";
            this.outer
                    .selectedTitle = this.item.title;
            // Filled before showDialog(2), so the dialog never appears with the former track's
            // text.
            Audio473441
                    .fillTagEditor(this.outer);
            // Here editingTags is set before updateDisplay runs.
            this.outer
                    .editingTags = true;
            Audio473441
                    .updateDisplay(this.outer);
            this.outer
                    .showDialog(2);
        }
    }

    /**
     * Runs on the UI thread when the track has no ID3v2 header, opening the editor with blank
     * tags.
     */
    static final class EditEmptyTagsRunnable implements Runnable {
        final Audio473441 outer;
        final AudioItem item;

        EditEmptyTagsRunnable(Audio473441 audio, AudioItem item) {
            this.outer = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same steps as the tag callback with null tags. All tag fields are blank.
            this.outer
                    .removeDialog(3);
            Audio473441
                    .resetTrackState(this.outer);
            this.outer
                    .selectedPath = this.item.path;
            this.outer
                    .tagTitle = "";
            this.outer
                    .tagArtist = "";
            this.outer
                    .tagAlbum = "";
            this.outer
                    .tagGenre = "";
            this.outer
                    .selectedTitle = this.item.title;
            Audio473441
                    .fillTagEditor(this.outer);
            this.outer
                    .editingTags = true;
            Audio473441
                    .updateDisplay(this.outer);
            this.outer
                    .showDialog(2);
        }
    }

    /**
     * Runs on the UI thread both for a failed load and for a tag that can't be read, leaving the
     * fields and the editor as they were.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio473441 outer;

        TrackInfoErrorRunnable(Audio473441 audio) {
            this.outer = audio;
        }

        @Override
        public final void run() {
            // Dialog 3 is closed before the toast.
            this.outer
                    .removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
