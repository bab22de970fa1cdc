package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

final class AudioTrackLoadCallback implements AudioTrackInfoLoader.AudioLoadCallback {
    final Audio473146 audio;
    final AudioItem item;

    AudioTrackLoadCallback(Audio473146 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioTrackInfo info) {
        audio.onAudioTrackInfo(item, info);
    }

    @Override
    public final void onError(String errorMessage, int code) {
        // The message is recorded on audio only for error codes -3 and -1. Any other code is
        // ignored.
        if (code == -3
                || code == -1) {
            audio.errorMessage = errorMessage;
        }
    }
}
