/*
 * Points a MediaPlayer's sibling, MediaMetadataRetriever, at the asset's byte range, then reuses
 * FileTrackInfoLoader's tag reading and release so bundled and stored tracks share one path.
 */
package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's tags. A track whose tags can't be read gives empty().
 */
class AssetTrackInfoLoader extends TrackInfoTask<AssetFileDescriptor> {

    AssetTrackInfoLoader(IAudioTrackInfoLoader listener) {
        super(listener);
    }

    @Override
    protected AudioTrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is read; try-with-resources closes it before the catch and
        // finally blocks run.
        try (AssetFileDescriptor afd = files[0]) {
            // Offset and length are needed because a bundled file sits inside the app package, not
            // in a file of its own.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return FileTrackInfoLoader.readTags(retriever);
        } catch (IOException | RuntimeException unreadable) {
            return AudioTrackInfo.empty();
        } finally {
            FileTrackInfoLoader.release(retriever);
        }
    }
}
