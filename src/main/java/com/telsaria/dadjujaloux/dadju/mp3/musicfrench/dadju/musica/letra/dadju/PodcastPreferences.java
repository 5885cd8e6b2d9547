/*
 * Reads the player type from the app's default shared preferences.
 */
package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app-wide player settings, kept in the default preferences.
 */
final class PodcastPreferences {

    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    // ----------------------------------------------------------
    static PlayerType getPlayerType(Context context) {
        // A missing value gives STREAM; a stored name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
