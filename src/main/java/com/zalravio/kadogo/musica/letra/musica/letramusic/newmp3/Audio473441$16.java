package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

final class Audio473441$16 implements AudioTrackInfoLoader.AudioLoadCallback {
	final Audio473441 outer;
	final AudioItem item;

	Audio473441$16(Audio473441 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(AudioTrackInfo track) {
		Audio473441
				.access$3300(this.outer, this.item, track);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 record the url in retryUrl. Any other error code is dropped without
		// effect.
		if (errorCode == -3 || errorCode == -1) {
			this.outer.retryUrl = url;
		}
	}
}
