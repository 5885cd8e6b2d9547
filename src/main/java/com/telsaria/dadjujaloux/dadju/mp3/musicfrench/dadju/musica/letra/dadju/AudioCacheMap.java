package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's record: per URL a CacheItem. Each change of a status is told to the status
 * listener. A kept file that the record lets go of is deleted, and the delete listener is told.
 * Maps are saved to and loaded from files in the app's storage by the cache's helper services,
 * on their own threads, hence the concurrent map.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * Shared by every caller that asks for a cache that isn't there, and it has no delete
     * listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // Where downloads go. Maps have no Context, so the cache service sets it where it starts.
    private static String directory;

    StatusListener statusListener;
    DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // ----------------------------------------------------------
    static void init(Context context) {
        // The folder "audio_cache" inside the app's private files directory.
        directory = new File(context.getFilesDir(), "audio_cache").getPath();
    }

    // ----------------------------------------------------------
    private CacheItem itemFor(String uri) {
        // Any setter called with an untracked URL starts tracking it with a new CacheItem.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    // ----------------------------------------------------------
    boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    boolean isInCache(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.keep;
    }

    CacheItem getCacheItem(String uri) {
        CacheItem item = items.get(uri);
        // Callers never get null: an untracked URL gives CacheItem.empty().
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheStatus getStatus(String uri) {
        return getCacheItem(uri).state;
    }

    // ----------------------------------------------------------
    String getDirectory() {
        return directory;
    }

    // A name of the URL's own, so two tracks of the same file name don't share a file.
    String buildFilePath(String uri) {
        // Example: ".../my song.mp3" gives the hex of the URL's hashCode followed by
        // "_my_song.mp3". Every character other than a letter, digit, underscore, dot or hyphen
        // becomes "_". A URL with no path gives only the hex.
        String name = Uri.parse(uri).getLastPathSegment();
        return new File(getDirectory(), Integer.toHexString(uri.hashCode())
                + (name != null ? "_" + name.replaceAll("[^\\w.-]", "_") : "")).getPath();
    }

    void setFilePath(String uri, String path) {
        // Only the name is kept, and getFilePath rebuilds the path under the current directory.
        itemFor(uri).fileName = new File(path).getName();
    }

    /**
     * The path in the cache directory of a tracked URL's file, or of a file name: the screen's
     * sync looks its items' files up by their names. Empty for an item without a file.
     */
    String getFilePath(String key) {
        CacheItem item = items.get(key);
        // A key that isn't tracked is taken to be a file name itself.
        String name = item != null ? item.fileName : key;
        return name != null ? new File(getDirectory(), name).getPath() : "";
    }

    // ----------------------------------------------------------
    void setStatus(String uri, CacheItem.CacheStatus status) {
        CacheItem item = itemFor(uri);
        // Setting the same status again tells the listener nothing.
        if (item.state != status) {
            item.state = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    // A URL no longer downloaded leaves no file behind: the keep-cached setting relies on it.
    void setDownloaded(String uri, boolean value) {
        itemFor(uri).keep = value;
        // A tracked item without a file gives "". That is not a file, so nothing is deleted.
        File file = new File(getFilePath(uri));
        if (!value && file.isFile()) {
            // The listener also hears of failed deletes, with success false.
            boolean success = file.delete();
            if (deleteListener != null) {
                deleteListener.onDelete(uri, file.getPath(), success);
            }
        }
    }

    void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    void setPlaybackPosition(String uri, int position) {
        itemFor(uri).playbackPosition = position;
    }

    // ----------------------------------------------------------
    // The other map's items are the newer ones, so they take the place of this map's.
    void mergeFrom(AudioCacheMap other) {
        // Items are replaced whole, so a URL found in both maps keeps none of this map's fields.
        items.putAll(other.items);
    }

    // ----------------------------------------------------------
    // Writes a new file beside the old one and then puts it in its place, so a reader never sees
    // half a file.
    void save(Context context, String filename) throws IOException {
        File target = context.getFileStreamPath(filename);
        File temp = new File(target.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp))) {
            out.writeObject(new HashMap<>(items));
        }
        // On failure the temp file is removed, and any old file is left as it was.
        if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException("Unable to write " + target);
        }
    }

    // FileNotFoundException when there is no such file, IOException when it holds no map.
    @SuppressWarnings("unchecked")
    static AudioCacheMap load(Context context, String filename) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            // A loaded map starts with neither listener set.
            AudioCacheMap map = new AudioCacheMap(null);
            map.items.putAll((Map<String, CacheItem>) in.readObject());
            return map;
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException("Not an audio cache file: " + filename, e);
        }
    }
}
