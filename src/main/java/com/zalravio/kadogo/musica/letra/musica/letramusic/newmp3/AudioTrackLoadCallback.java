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
    public final void onError(String url, int code) {
        // The URL is recorded on audio only for a timeout or an I/O error. Any other code is
        // ignored.
        if (code == AudioTrackInfoLoader.ERROR_TIMEOUT
                || code == AudioTrackInfoLoader.ERROR_IO) {
            audio.retryUrl = url;
        }
    }
}
