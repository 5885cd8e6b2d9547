package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's tracks, with the cursor that the player and the list share and the order they are
 * played in. Two playlists are the same playlist when they have the same id, even when a reload
 * or an expansion has rebuilt their tracks: an expansion knows only the id, not the owner that
 * playlistId names for the player.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    // The playlist comes from its screen's resources whenever the screen opens.
    public enum LoadMode {
        AUTOMATIC
    }

    // A manual move is the user's: it always wraps round. An automatic one, at a track's end,
    // follows the repeat mode.
    public enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    private static final Random random = new Random();

    String id;
    String playlistId;
    String title;
    String description;
    String album;
    String artist;
    String artwork;
    // The asset folder that the bundled tracks' paths are relative to.
    String folder;
    LoadMode loadMode = LoadMode.AUTOMATIC;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    // The shuffled play order: positions in `items`, followed only under SHUFFLE.
    private int[] order;
    /**
     * -1 means no current track; advance and previous start from it.
     */
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        // Starts as the identity, so a playlist never shuffled plays in list order under either
        // mode.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    // ----------------------------------------------------------
    public int size() {
        return items.size();
    }

    public boolean isValid(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem get(int index) {
        return isValid(index) ? items.get(index) : null;
    }

    public String urlAt(int index) {
        AudioItem item = get(index);
        return item != null ? item.url : null;
    }

    public int currentIndex() {
        return currentIndex;
    }

    public AudioItem current() {
        return get(currentIndex);
    }

    // An index outside the list leaves no current track.
    public void setCurrentIndex(int index) {
        currentIndex = isValid(index) ? index : -1;
    }

    // ----------------------------------------------------------
    // The row that the player is on: only that one can be paused, stopped or sought.
    public boolean isEnabled(int index) {
        return isValid(index) && index == currentIndex;
    }

    // ----------------------------------------------------------
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, so a track listed twice always gives its first place.
            if (AudioItem.areSame(items.get(i), item)) return i;
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).url, url)) return i;
        }
        return -1;
    }

    // ----------------------------------------------------------
    public boolean isSameAs(Playlist other) {
        // Two playlists without an id also count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    // The same playlist with the same tracks in the same places.
    public boolean isEquivalentTo(Playlist other) {
        if (!isSameAs(other) || other.size() != size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) return false;
        }
        return true;
    }

    // An equivalent playlist that also plays in the same order, so one shuffle serves both.
    public boolean matches(Playlist other) {
        return other == this || (isEquivalentTo(other)
                && Arrays.equals(order, other.order));
    }

    // ----------------------------------------------------------
    /**
     * Moves the cursor to the next track in play order and tells whether there is one. Without a
     * current track it goes to the first. At the end of the list an automatic move stops unless
     * all tracks repeat; a manual one wraps round.
     */
    public boolean advance(AdvanceMode mode) {
        if (items.isEmpty()) return false;
        // Under SHUFFLE this is the first of the shuffled order, not the list's first track.
        if (currentIndex == -1) {
            currentIndex = playOrder(0);
            return true;
        }
        // Repeat-one keeps the cursor and says there is a track; a manual move still goes on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Example: with 3 tracks in list order and track 2 current, position becomes 3, the
        // length, so an automatic move under OFF returns false and leaves track 2 current; under
        // ALL_TRACKS it goes to track 0.
        int position = positionOf(currentIndex) + 1;
        if (position == order.length) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder(position);
        return true;
    }

    // Moves the cursor to the previous track in play order, wrapping round to the last.
    public boolean previous() {
        if (items.isEmpty()) return false;
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex);
        // Adding the length before "%" keeps the result non-negative: from position 0 of 4 it
        // gives (0 + 4 - 1) % 4 = 3, the last. With no current track it also lands on the last.
        currentIndex = playOrder((position + order.length - 1) % order.length);
        return true;
    }

    // Under SEQUENTIAL the list's own order; the shuffled `order` counts only under SHUFFLE.
    private int playOrder(int position) {
        // position counts places in play order; the result is an index in items.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int positionOf(int index) {
        // Under SEQUENTIAL a track's place in play order is its own index.
        if (shuffleMode != ShuffleMode.SHUFFLE) return index;
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) return i;
        }
        return -1;
    }

    // ----------------------------------------------------------
    // A new random order. The current track comes first, so the ones still to play are all the
    // others.
    public void shuffle() {
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // Without a current track, rest holds every track and the whole order is shuffled.
            if (i != currentIndex) rest.add(i);
        }
        Collections.shuffle(rest, random);
        int position = 0;
        if (currentIndex != -1) {
            // Example: 4 tracks with track 2 current give order [2, then 0, 1 and 3 in random
            // order], so advance() plays the other three before reaching the end.
            order[position++] = currentIndex;
        }
        for (int index : rest) {
            order[position++] = index;
        }
    }

    // ----------------------------------------------------------
    /**
     * Keeps the running player's choice among its playlists within them, so that the screen
     * compares its list with the one the player really holds.
     */
    static void checkConsistency() {
        AudioService service = AudioService.running;
        if (service != null && (service.playlistIndex < 0
                || service.playlistIndex >= service.playlists.size())) {
            service.playlistIndex = 0;
        }
    }

    // ----------------------------------------------------------
    /**
     * Tells whether a screen's tracks must be expanded before they can be played: whether any
     * entry is a playlist file that lists further tracks.
     */
    static boolean loadFromResources(Context context, int typesId, int filesId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesId);
        String[] files = resources.getStringArray(filesId);
        // Only pairs present in both arrays are checked; each type must name an AudioItem.Type
        // constant, or valueOf throws IllegalArgumentException.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.valueOf(types[i]).isPlaylist()) return true;
        }
        return false;
    }

    // ----------------------------------------------------------
    /**
     * Builds a playlist from a screen's track arrays: files, titles, descriptions and types, one
     * entry per track. The key is the playlist's id; its part before the last '/' names the asset
     * folder of the bundled tracks.
     */
    public static class PlaylistBuilder {
        String key;
        String playlistId;
        String title;
        String description;
        String album;
        String artist;
        String artwork;
        LoadMode loadMode = LoadMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        // Set when an expansion could not read a playlist file; such a build gives no playlist.
        private boolean failed;

        PlaylistBuilder(Context context) {
        }

        PlaylistBuilder withResources(Context context, int filesId, int titlesId,
                                      int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesId);
            String[] titles = resources.getStringArray(titlesId);
            String[] descriptions = resources.getStringArray(descriptionsId);
            String[] types = resources.getStringArray(typesId);
            // files sets the count: titles and descriptions may be shorter and give "", but types
            // must be at least as long.
            for (int i = 0; i < files.length; i++) {
                add(new AudioItem(files[i], AudioItem.Type.valueOf(types[i]),
                        at(titles, i), at(descriptions, i)));
            }
            return this;
        }

        private void add(AudioItem item) {
            items.add(item);
        }

        // Null when the build failed.
        Playlist build() {
            if (failed) return null;
            // A copy, so later add() calls on this builder leave a built playlist unchanged.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = key;
            playlist.playlistId = playlistId;
            playlist.title = title;
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.artwork = artwork;
            // Example: key "songs/rap/list" gives folder "songs/rap"; a key with no '/', or whose
            // only '/' comes first as in "/list", gives "".
            playlist.folder = key != null && key.lastIndexOf('/') > 0 ?
                    key.substring(0, key.lastIndexOf('/')) : "";
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Shuffled with no current track yet, so every track takes a random place.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    private static String at(String[] values, int index) {
        return index < values.length ? values[index] : "";
    }

    // ----------------------------------------------------------
    /**
     * A playlist saved as JSON in the app's files, with the time it was saved. Another thread may
     * cancel a load or a save by setting the state to CANCELLED; the work then stops at its next
     * step and leaves any saved file as it was.
     */
    public static class PlaylistFile {

        public enum PlaylistFileState {
            IDLE,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        /**
         * volatile so a cancel set on another thread is seen by the thread doing the work.
         */
        volatile PlaylistFileState state = PlaylistFileState.IDLE;
        long timestamp;

        private Playlist playlist;
        private JSONObject json;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isLoading() {
            return state == PlaylistFileState.LOADING;
        }

        boolean isSaving() {
            return state == PlaylistFileState.SAVING;
        }

        boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        boolean isFailed() {
            return state == PlaylistFileState.FAILED;
        }

        // ----------------------------------------------------------
        // Reads the file; FileNotFoundException when there is none, IOException when it can't be
        // read as a playlist.
        void load(Context context, String name) throws IOException {
            state = PlaylistFileState.LOADING;
            try (InputStream in = context.openFileInput(name)) {
                String text = readText(in);
                // A cancel during the read stops here without parsing; the state stays CANCELLED.
                if (isCancelled()) return;
                json = new JSONObject(text);
                // A file without a timestamp is not a playlist file: the JSONException leaves the
                // state FAILED.
                timestamp = json.getLong("timestamp");
                state = PlaylistFileState.LOADED;
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException("Not a playlist file: " + name, e);
            } catch (IOException e) {
                // A read cut short by a cancel keeps the state CANCELLED, but the exception is
                // still thrown.
                if (!isCancelled()) state = PlaylistFileState.FAILED;
                throw e;
            }
        }

        // ----------------------------------------------------------
        Playlist createPlaylist(Context context) throws IOException {
            try {
                // Reads what load() parsed, so call it only after a successful load().
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.getString("url"),
                            AudioItem.Type.valueOf(entry.getString("type")),
                            string(entry, "title"), string(entry, "description"));
                    item.artist = string(entry, "artist");
                    item.album = string(entry, "album");
                    item.year = string(entry, "year");
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                loaded.id = string(json, "id");
                loaded.playlistId = string(json, "playlistId");
                loaded.title = string(json, "title");
                loaded.description = string(json, "description");
                loaded.album = string(json, "album");
                loaded.artist = string(json, "artist");
                loaded.artwork = string(json, "artwork");
                loaded.folder = string(json, "folder");
                loaded.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray order = json.getJSONArray("order");
                // A saved order of another length than the items is ignored, leaving list order.
                if (order.length() == items.size()) {
                    for (int i = 0; i < order.length(); i++) {
                        loaded.order[i] = order.getInt(i);
                    }
                }
                // A saved index outside the list leaves no current track.
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException("Not a playlist file", e);
            }
        }

        // ----------------------------------------------------------
        // Writes a new file beside the old one and then puts it in its place, so a reader never
        // sees half a file.
        void save(Context context, String name) throws IOException {
            state = PlaylistFileState.SAVING;
            try {
                JSONObject out = new JSONObject();
                out.put("id", playlist.id);
                out.put("playlistId", playlist.playlistId);
                out.put("title", playlist.title);
                out.put("description", playlist.description);
                out.put("album", playlist.album);
                out.put("artist", playlist.artist);
                out.put("artwork", playlist.artwork);
                out.put("folder", playlist.folder);
                out.put("loadMode", playlist.loadMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                // Saved as it stands, -1 included; loading maps it back through setCurrentIndex.
                out.put("currentIndex", playlist.currentIndex);
                JSONArray order = new JSONArray();
                for (int index : playlist.order) {
                    order.put(index);
                }
                out.put("order", order);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("url", item.url);
                    entry.put("type", item.type.name());
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    items.put(entry);
                }
                out.put("items", items);
                // One time goes into the file and, only once the file is in place, into timestamp,
                // so a later load reads back the same value.
                long now = System.currentTimeMillis();
                out.put("timestamp", now);

                // A cancel before this point writes nothing, so the old file stays.
                if (isCancelled()) return;
                File target = context.getFileStreamPath(name);
                File temp = new File(target.getPath() + ".tmp");
                try (FileOutputStream stream = new FileOutputStream(temp)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                // A cancel after the write also throws the new file away; the old one stays in
                // place and the state stays CANCELLED, with no exception.
                if (isCancelled() || !temp.renameTo(target)) {
                    temp.delete();
                    if (!isCancelled()) throw new IOException("Unable to write " + target);
                    return;
                }
                timestamp = now;
                state = PlaylistFileState.SAVED;
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException("Unable to write the playlist", e);
            } catch (IOException e) {
                state = PlaylistFileState.FAILED;
                throw e;
            }
        }

        private static String string(JSONObject json, String key) {
            // A missing or JSON-null key gives null; any other value comes back as its string
            // form.
            return json.isNull(key) ? null : json.optString(key);
        }
    }

    // ----------------------------------------------------------
    /**
     * Expands a screen's track arrays: each entry that is a playlist file (.m3u or .pls, at a web
     * address or a path on the device) is replaced by the tracks it lists; other entries are
     * kept. Listed tracks take their titles from the file where it gives them, else the entry's.
     * Another thread may cancel it; it then stops at the next entry.
     */
    public static class PlaylistExpander {

        private enum State {
            STARTED,
            RUNNING,
            DONE,
            CANCELLED
        }

        private static final int TIMEOUT_MILLIS = 15000;

        String description;
        String album;
        String artist;
        String artwork;

        private final String id;
        private final String title;
        /**
         * volatile so cancel() from another thread reaches the running loop.
         */
        private volatile State state = State.STARTED;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        // Created and not yet running.
        boolean isStarted() {
            return state == State.STARTED;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        // ----------------------------------------------------------
        PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions,
                               String[] types) {
            PlaylistBuilder builder = new PlaylistBuilder(null);
            builder.key = id;
            builder.title = title;
            builder.description = description;
            builder.album = album;
            builder.artist = artist;
            builder.artwork = artwork;
            // Cancelled before it began: the builder comes back with no tracks and not failed, so
            // build() gives an empty playlist.
            if (isCancelled()) return builder;
            state = State.RUNNING;

            // Cancel is tested once per entry, so a fetch already under way runs to its end first.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                if (!type.isPlaylist()) {
                    builder.add(new AudioItem(files[i], type, at(titles, i),
                            at(descriptions, i)));
                    continue;
                }
                try {
                    // A leading '/' marks a device path, turned into a file: URL; anything else
                    // must be an absolute address, or MalformedURLException (an IOException) fails
                    // the build.
                    URL base = files[i].startsWith("/") ?
                            new File(files[i]).toURI().toURL() : new URL(files[i]);
                    String text = fetch(base);
                    List<String[]> entries = type == AudioItem.Type.M3U ?
                            parseM3u(text) : parsePls(text);
                    for (String[] entry : entries) {
                        // Relative addresses resolve against the playlist file's own: "b.mp3"
                        // listed in ".../lists/a.m3u" becomes ".../lists/b.mp3".
                        String url = new URL(base, entry[0]).toString();
                        builder.add(new AudioItem(url, typeOf(url),
                                entry[1] != null ? entry[1] : at(titles, i),
                                at(descriptions, i)));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // One unreadable playlist file fails the whole build, and the entries after it
                    // are not tried.
                    builder.failed = true;
                    break;
                }
            }
            // A cancel during the run leaves the state CANCELLED rather than DONE.
            if (!isCancelled()) state = State.DONE;
            return builder;
        }

        private String fetch(URL url) throws IOException {
            URLConnection connection = url.openConnection();
            // A silent server fails the entry after 15 seconds instead of holding the expansion
            // without end.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try (InputStream in = connection.getInputStream()) {
                if (connection instanceof HttpURLConnection
                        && ((HttpURLConnection) connection).getResponseCode() >= 300) {
                    throw new IOException("Unable to read " + url);
                }
                return readText(in);
            }
        }

        // A listed address that names an audio file is a track; any other is a live stream.
        private static AudioItem.Type typeOf(String url) {
            // Query and fragment go before the extension test: "Song.MP3?x=1" is a FILE,
            // "radio/live" a STREAM.
            String path = url.toLowerCase(Locale.US).replaceAll("[?#].*$", "");
            return path.matches(".*\\.(mp3|wav|ogg|oga|m4a|aac|flac|opus)$") ?
                    AudioItem.Type.FILE : AudioItem.Type.STREAM;
        }

        // Each entry as {address, title or null}; "#EXTINF:length,title" names the next one.
        private static List<String[]> parseM3u(String text) {
            List<String[]> entries = new ArrayList<>();
            String title = null;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // Example: "#EXTINF:215,Artist - Song" titles the next address "Artist -
                    // Song"; with no comma that address gets no title.
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    entries.add(new String[]{line, title});
                    title = null;
                }
            }
            return entries;
        }

        /**
         * Keys match in any case: "file1=" and "FILE1=" both count.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(File|Title)(\\d+)=(.*)");

        // Each "FileN=address" in the order of N, with its "TitleN=title".
        private static List<String[]> parsePls(String text) {
            // Keyed by the number, so File and Title lines may come in any order, and entries sort
            // numerically: File10 follows File2.
            TreeMap<Integer, String[]> entries = new TreeMap<>();
            for (String line : text.split("\r?\n")) {
                Matcher m = PLS_LINE.matcher(line.trim());
                if (!m.matches()) continue;
                String[] entry = entries.get(Integer.valueOf(m.group(2)));
                if (entry == null) {
                    entry = new String[2];
                    entries.put(Integer.valueOf(m.group(2)), entry);
                }
                // A key given twice keeps its last value.
                entry[m.group(1).equalsIgnoreCase("File") ? 0 : 1] = m.group(3).trim();
            }
            List<String[]> list = new ArrayList<>();
            for (String[] entry : entries.values()) {
                // A title with no matching File line is dropped.
                if (entry[0] != null) list.add(entry);
            }
            return list;
        }
    }

    // ----------------------------------------------------------
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        // The bytes are decoded as UTF-8 whatever the source's charset.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
