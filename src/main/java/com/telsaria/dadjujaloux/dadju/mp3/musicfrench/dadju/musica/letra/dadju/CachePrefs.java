package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

// SKELETON: issue 7 finishes it.
final class CachePrefs {
    static boolean isKeepCached() {
        throw new UnsupportedOperationException();
    }

    static boolean isAutoDownload() {
        throw new UnsupportedOperationException();
    }
}
