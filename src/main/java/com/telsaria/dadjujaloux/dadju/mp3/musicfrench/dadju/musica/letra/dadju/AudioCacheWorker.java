package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The audio cache's helper services: each works through its requests one at a time and answers
 * each with a local broadcast that carries the request's extras back.
 */
abstract class AudioCacheWorker extends IntentService {

    AudioCacheWorker(String name) {
        super(name);
    }

    // ----------------------------------------------------------
    // For a service that the cache starts with startForegroundService: it must be in the
    // foreground at once.
    void startInForeground(int notificationId) {
        startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_downloads))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    // ----------------------------------------------------------
    static Intent answer(String action, Intent request) {
        Intent answer = new Intent(action);
        // Receivers' filters must list CATEGORY_DEFAULT, because an intent matches only a filter
        // that holds every one of its categories.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // These are all of the request's extras, so the answer tells which file and key it is
        // about.
        answer.putExtras(request);
        return answer;
    }

    void send(Intent answer) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
