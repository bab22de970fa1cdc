package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

final class Audio473441$17 implements TrackInfoListener {
	final Audio473441 outer;
	final AudioItem item;

	Audio473441$17(Audio473441 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackTags(TrackTags tags) {
		// Dialog 3 is removed first, and dialog 2 is shown only after every selected and tag field
		// is set.
		this.outer
				.removeDialog(3);
		Audio473441
				.access$5300(this.outer);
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
		Audio473441
				.access$5100(this.outer);
		// Here editingTags is set before access$5500 runs.
		this.outer
				.editingTags = true;
		Audio473441
				.access$5500(this.outer);
		this.outer
				.showDialog(2);
	}
}
