package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map in the file FILENAME of the app's storage and registers it under that name, then
 * answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras (MERGE_AND_DELETE among them).
 * Like the playlist managers, it cancels a load when the service is stopped: that load answers
 * CANCELLED and registers nothing.
 */
public class AudioCacheLoader extends AudioCacheWorker {

    private static final String BROADCAST_LOADED         = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED      = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR          = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCacheLoader.broadcast.ERROR";

    // Set on the main thread by onDestroy, read by the worker.
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    // ----------------------------------------------------------
    @Override
    protected void onHandleIntent(Intent request) {
        // The answer copies the request's extras, so receivers learn from it which file was meant.
        String filename = request.getStringExtra(AudioCacheService.FILENAME);
        String action;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            // Checked after the read. A load already under way when the service stops still reads
            // the file, but registers nothing.
            if (cancelled) {
                action = BROADCAST_CANCELLED;
            } else {
                AudioCacheService.registerCache(filename, map);
                action = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }
        send(answer(action, request));
    }

    // ----------------------------------------------------------
    @Override
    public void onDestroy() {
        // IntentService's worker may still be inside onHandleIntent at this point. The flag keeps
        // that request from registering its map.
        cancelled = true;
        super.onDestroy();
    }
}
