/*
 * Reads a track's artist, album and year tags with MediaMetadataRetriever in doInBackground. A web
 * address (http or https) goes through the header-map form of setDataSource, and a device path
 * through the plain one. Any RuntimeException while opening or reading gives
 * AudioTrackInfo.empty(). The retriever is released whatever happens.
 */
package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track stored on the device or on the web. A track whose tags can't be read
 * gives empty().
 */
class FileTrackInfoLoader extends TrackInfoTask<String> {

    FileTrackInfoLoader(IAudioTrackInfoLoader listener) {
        super(listener);
    }

    @Override
    protected AudioTrackInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first path is read; any further ones are ignored.
            if (paths[0].startsWith("http://") || paths[0].startsWith("https://")) {
                // The empty map adds no request headers.
                retriever.setDataSource(paths[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(paths[0]);
            }
            return readTags(retriever);
        } catch (RuntimeException unreadable) {
            return AudioTrackInfo.empty();
        } finally {
            release(retriever);
        }
    }

    static AudioTrackInfo readTags(MediaMetadataRetriever retriever) {
        AudioTrackInfo info = new AudioTrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes "", so the info's tag fields are never null.
        return value != null ? value : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        // Swallows the IOException that release declares, so the finally block can call it
        // plainly.
        try {
            retriever.release();
        } catch (IOException ignored) {
            // nothing more to free
        }
    }
}
