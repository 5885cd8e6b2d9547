package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the URL KEY is marked
 * downloaded to PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the file's),
 * and the map is written back. It answers SAVED, or CANCELLED when that cache does not track the
 * URL, or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.KEY";
    private static final String EXTRA_PATH = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.PATH";

    private static final String BROADCAST_SAVED     = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR     = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    // ----------------------------------------------------------
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // As in AudioCacheSaver, the foreground call comes before anything else.
        startInForeground(R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    // ----------------------------------------------------------
    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = request.getStringExtra(EXTRA_KEY);
        String action;
        try {
            // The registered map comes first, so the copy in use holds the change too and its
            // later saves keep it.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = AudioCacheMap.load(this, filename);
            }
            // Only URLs that the cache already tracks are marked, so this never adds an item.
            if (map.isTracked(key)) {
                // The path is set before the status, so a status listener told DOWNLOADED already
                // finds the file. setDownloaded(true) never deletes.
                map.setFilePath(key, request.getStringExtra(EXTRA_PATH));
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                // Written back even when the map is the registered one, so the file holds the
                // change without waiting for a save.
                map.save(this, filename);
                action = BROADCAST_SAVED;
            } else {
                action = BROADCAST_CANCELLED;
            }
        } catch (FileNotFoundException e) {
            action = BROADCAST_CANCELLED; // a cache never saved tracks nothing
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }
        send(answer(action, request));
    }
}
