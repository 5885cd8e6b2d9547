package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device is on a network. The cache service asks without a Context, so it hands
 * one over where it starts.
 */
final class NetworkUtils {

    private static ConnectivityManager connectivity;

    private NetworkUtils() {
    }

    // ----------------------------------------------------------
    static void init(Context context) {
        // The application context is taken so the held manager keeps no screen alive.
        connectivity = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    // ----------------------------------------------------------
    static boolean isOnline() {
        // init must run first; no active network counts as offline.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
