package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's storage, and answers SAVED,
 * or CANCELLED when no map is registered under the name any more, or ERROR, with the request's
 * extras.
 */
public class AudioCacheSaver extends AudioCacheWorker {

    private static final String BROADCAST_SAVED     = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR     = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // ----------------------------------------------------------
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This must come before the queued work. A service started with startForegroundService has
        // to enter the foreground promptly, or the system ends it.
        startInForeground(R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    // ----------------------------------------------------------
    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(AudioCacheService.FILENAME);
        // Only a registered map is saved. A name unregistered before this request ran gets
        // CANCELLED, and its file is left untouched.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String action = BROADCAST_CANCELLED;
        if (map != null) {
            try {
                map.save(this, filename);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                action = BROADCAST_ERROR;
            }
        }
        send(answer(action, request));
    }
}
