package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

import android.widget.Toast;

final class Audio473441$19 implements Runnable {
	final Audio473441 outer;

	Audio473441$19(Audio473441 audio) {
		this.outer = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed before the toast. The duration 1 is Toast.LENGTH_LONG.
		this.outer
				.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info,
				1).show();
	}
}
