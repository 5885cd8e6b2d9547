package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

// SKELETON: issue 7 finishes it.
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    String fileName;
    boolean keep;
    CacheStatus state = CacheStatus.NONE;

    static CacheItem empty() {
        return EMPTY;
    }
}
