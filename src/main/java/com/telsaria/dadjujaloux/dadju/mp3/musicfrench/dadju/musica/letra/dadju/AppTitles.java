package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import android.content.Context;

/**
 * The app's title, for text that names the app, such as a share with nothing playing.
 */
final class AppTitles {

    private AppTitles() {
    }

    // ----------------------------------------------------------
    // The application's label in the manifest.
    static int getDefaultTitleId(Context context) {
        // This is zero when the manifest gives the label as literal text rather than as a string
        // resource.
        return context.getApplicationInfo().labelRes;
    }

    // ----------------------------------------------------------
    static String getDefaultTitle(Context context, int titleId) {
        return context.getString(titleId);
    }
}
