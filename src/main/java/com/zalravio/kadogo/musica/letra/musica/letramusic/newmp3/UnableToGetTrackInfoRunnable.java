/*
 * Closes dialog 3 on audio and shows a long toast saying track info could not be fetched, using
 * audio as the toast's context.
 */
package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio473146 audio;

    UnableToGetTrackInfoRunnable(Audio473146 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(
                audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }
}
