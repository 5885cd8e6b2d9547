package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import android.os.AsyncTask;

/**
 * A track-info lookup off the main thread. Its listener hears of the result unless the task was
 * cancelled first.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, AudioTrackInfo> {

    private final IAudioTrackInfoLoader listener;
    // The page the lookup read, if it read one.
    volatile String html;

    TrackInfoTask(IAudioTrackInfoLoader listener) {
        this.listener = listener;
    }

    /**
     * AsyncTask runs this on the main thread. After cancel() it calls onCancelled instead, so a
     * cancelled lookup never reaches the listener.
     */
    @Override
    protected void onPostExecute(AudioTrackInfo info) {
        listener.onInfoLoaded(info, html);
    }
}
