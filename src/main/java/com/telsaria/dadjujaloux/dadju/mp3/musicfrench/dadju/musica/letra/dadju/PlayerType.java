package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

/**
 * How the player plays its tracks. Stored by name in the app's preferences.
 */
public enum PlayerType {
    /**
     * Stored by name, so renaming this constant breaks values already saved.
     */
    STREAM
}
