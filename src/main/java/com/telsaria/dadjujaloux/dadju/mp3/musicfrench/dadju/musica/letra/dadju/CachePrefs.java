package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The audio cache's settings, in the app's default preferences: whether downloaded files are
 * kept, and whether downloads left queued are carried on by themselves. Both are on unless set
 * otherwise, since the user asked for those downloads. The screen's sync reads them without a
 * Context, so the cache service hands one over where it starts.
 */
final class CachePrefs {

    /**
     * These key names are what is stored; renaming one resets that setting to its default for
     * existing users.
     */
    private static final String KEEP_CACHED = "KEEP_CACHED";
    private static final String AUTO_DOWNLOAD = "AUTO_DOWNLOAD";

    private static SharedPreferences preferences;

    private CachePrefs() {
    }

    // ----------------------------------------------------------
    static void init(Context context) {
        // init must run before either getter; until then the field is null and they throw.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // ----------------------------------------------------------
    static boolean isKeepCached() {
        return preferences.getBoolean(KEEP_CACHED, true);
    }

    static boolean isAutoDownload() {
        return preferences.getBoolean(AUTO_DOWNLOAD, true);
    }
}
