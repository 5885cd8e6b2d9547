package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

/**
 * Told by an AudioCacheMap of each change of a URL's status.
 */
interface StatusListener {
    /**
     * The id is the URL whose status changed, and newStatus is its new status.
     */
    void onStatusChanged(String id, CacheItem.CacheStatus newStatus);
}
