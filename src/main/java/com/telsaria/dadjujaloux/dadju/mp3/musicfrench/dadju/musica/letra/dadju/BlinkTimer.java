package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread twice a second until stopped. Starting it again while it runs
 * restarts the beat rather than adding a second one.
 */
final class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Reposts itself only after the task returns, so each gap is half a second after
                // the task ends; stop() removes whichever post is waiting.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
