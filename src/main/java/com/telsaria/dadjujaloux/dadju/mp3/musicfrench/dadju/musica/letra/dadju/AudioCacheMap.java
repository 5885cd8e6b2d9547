package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

// SKELETON: issue 7 finishes it.
public class AudioCacheMap {
    interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    StatusListener statusListener;
    DeleteListener deleteListener;

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    boolean isTracked(String uri) { throw new UnsupportedOperationException(); }
    boolean isInCache(String uri) { throw new UnsupportedOperationException(); }
    String getFilePath(String uri) { throw new UnsupportedOperationException(); }
    void setFilePath(String uri, String path) { throw new UnsupportedOperationException(); }
    String buildFilePath(String uri) { throw new UnsupportedOperationException(); }
    String getDirectory() { throw new UnsupportedOperationException(); }
    CacheItem.CacheStatus getStatus(String uri) { throw new UnsupportedOperationException(); }
    void setStatus(String uri, CacheItem.CacheStatus status) { throw new UnsupportedOperationException(); }
    void setDownloaded(String uri, boolean value) { throw new UnsupportedOperationException(); }
    void setProgress(String uri, int progress) { throw new UnsupportedOperationException(); }
    CacheItem getCacheItem(String uri) { throw new UnsupportedOperationException(); }
    void mergeFrom(AudioCacheMap other) { throw new UnsupportedOperationException(); }
}
