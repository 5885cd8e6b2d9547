package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

/**
 * The type of the audio cache as a listener: the cache service is one, and the screen keeps a
 * field of it. Nothing calls through it, so it declares nothing.
 */
interface AudioCacheListener {
}
