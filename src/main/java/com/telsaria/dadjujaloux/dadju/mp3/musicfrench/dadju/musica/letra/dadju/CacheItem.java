package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import java.io.Serializable;

/**
 * What the audio cache knows of one URL: its status, the name of its file in the cache
 * directory, whether that file is kept (the URL is downloaded), how far its download got and
 * where its playback was. Saved with its map, so it is serializable.
 */
public class CacheItem implements Serializable {

    /**
     * Maps are saved by serialization; changing this number makes the ones already saved
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Shared by every empty() call, so its fields must stay unchanged.
     */
    private static final CacheItem EMPTY = new CacheItem();

    String fileName;
    // The downloaded flag: the screen's sync expects a kept item's file to be on the device.
    boolean keep;
    CacheStatus state = CacheStatus.NONE;
    int progress;
    int playbackPosition;

    // ----------------------------------------------------------
    // An item for a URL that the cache does not know.
    static CacheItem empty() {
        return EMPTY;
    }
}
