package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

final class Audio473441$18 implements Runnable {
	final Audio473441 outer;
	final AudioItem item;

	Audio473441$18(Audio473441 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same steps as the tag callback with null tags, but access$5500 runs before editingTags
		// is set. All tag fields are blank.
		this.outer
				.removeDialog(3);
		Audio473441
				.access$5300(this.outer);
		Audio473441
				.access$5500(this.outer);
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
				.access$5100(this.outer);
		this.outer
				.editingTags = true;
		this.outer
				.showDialog(2);
	}
}
