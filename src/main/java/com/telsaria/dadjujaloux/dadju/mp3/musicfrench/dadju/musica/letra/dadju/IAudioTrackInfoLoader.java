package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

/**
 * Told on the main thread what a track-info lookup found: the info (empty or null when it found
 * nothing) and the page it read, if any.
 */
interface IAudioTrackInfoLoader {
    /**
     * Implementations must treat both null and empty() as nothing found.
     */
    void onInfoLoaded(AudioTrackInfo info, String html);
}
