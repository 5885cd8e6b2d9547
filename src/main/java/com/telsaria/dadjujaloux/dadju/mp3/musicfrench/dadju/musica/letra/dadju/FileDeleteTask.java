package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import android.os.AsyncTask;

// SKELETON: issue 7 finishes it.
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onDeleted(boolean success);
    }

    FileDeleteTask(DeleteCallback callback) {
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        throw new UnsupportedOperationException();
    }
}
