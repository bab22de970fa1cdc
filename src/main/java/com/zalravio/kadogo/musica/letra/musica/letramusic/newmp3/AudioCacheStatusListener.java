package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

/**
 * Marks a component that follows the status of audio cache items. AudioCacheService implements it;
 * the status changes themselves arrive through StatusCallback.
 */
public interface AudioCacheStatusListener {
}
