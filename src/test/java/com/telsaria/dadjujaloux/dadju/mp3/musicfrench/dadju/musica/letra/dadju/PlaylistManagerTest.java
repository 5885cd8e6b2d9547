/*
 * Drives the playlist manager services the way the app does, by starting them with intents, and
 * checks the local broadcasts they send back. The send helper registers one receiver, starts the
 * service, lets the host settle and returns the replies heard for that one request. The manager
 * and prefix fields decide which service request() targets and which broadcasts send() hears. The
 * last test switches them to run the same requests against the second manager. TrackArrays.clear
 * runs before each test, so arrays set by one test do not leak into the next.
 */
package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The playlist managers as the host runs them: started with intents, heard by their broadcasts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackArrays.class)
public class PlaylistManagerTest {

    /**
     * Joined to each extra name (STATUS, FILENAME, MAX_AGE_MILLISECS and the resource ids); these
     * are the keys the tests put on requests and read from replies.
     */
    private static final String EXTRA =
            "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.PlaylistManager.extra.";
    /**
     * Used by both placeholder() and shipped(), so a list built either way carries the same key.
     */
    private static final String KEY = "Audio468889/playlist_897209_702461_468889";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast becomes one string: the action's last segment, plus the STATUS extra
            // when there is one. For example, a broadcast.PLAYLIST_NOT_LOADED action with status
            // STALE becomes "PLAYLIST_NOT_LOADED STALE". The greedy ".*\\." pattern strips
            // everything up to the final dot.
            String status = intent.getStringExtra(EXTRA + "STATUS");
            heard.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? " " + status : ""));
        }
    };
    /**
     * The receiver is registered only once per test, under the prefix current at the first send. A
     * test that switches managers must change prefix before its first send.
     */
    private boolean listening;
    /**
     * These two always change together: the class is the explicit target of request(), and the
     * prefix builds both the request actions and the broadcast actions.
     */
    private Class<?> manager = Audio468889_PlaylistManager.class;
    private String prefix = Audio468889_PlaylistManager.getActionPrefix();

    @Before
    public void shippedArrays() {
        TrackArrays.clear();
    }

    @Test
    public void savesLoadsAndTellsWhyAFileWasNotLoaded() throws Exception {
        Playlist shipped = shipped();
        // A non-zero index is saved so the load can be checked to restore the position, not just
        // the tracks.
        shipped.setCurrentIndex(1);
        Audio468889_PlaylistManager.setCurrentPlaylist(shipped);
        assertEquals(List.of("PLAYLIST_SAVED"), send(request("SAVE", "list.json")));
        assertEquals(PlaylistStatus.SAVED, Audio468889_PlaylistManager.readStatus(app));

        // With no current playlist, anything present after the load can only have come from the
        // file.
        Audio468889_PlaylistManager.setCurrentPlaylist(null);
        // A one-minute limit (60000 ms), which the file just written meets; a load within the
        // limit is recorded as FRESH.
        Intent load = request("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L);
        assertEquals(List.of("PLAYLIST_LOADED"), send(load));
        Playlist loaded = Audio468889_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isEquivalentTo(shipped));
        assertEquals(1, loaded.currentIndex());
        assertEquals(PlaylistStatus.FRESH, Audio468889_PlaylistManager.readStatus(app));

        // Saved 25 h ago: past the default day, though a load intent without a limit takes it.
        File file = app.getFileStreamPath("list.json");
        // The file is edited as JSON so only its timestamp moves: 25 h is 90,000,000 ms before
        // now.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes());
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), send(request("LOAD", "list.json")));
        assertEquals(List.of("PLAYLIST_LOADED"),
                send(Audio468889_PlaylistManager.createLoadIntent(app, "list.json")));

        // A missing file, a truncated file and an empty name are reported differently. A missing
        // or unreadable file comes back as PLAYLIST_NOT_LOADED with a status. An empty name comes
        // back as a plain ERROR broadcast.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), send(request("LOAD", "none.json")));
        Files.write(file.toPath(), "{\"timestamp\":".getBytes());
        // The one-minute load intent is reused, so the truncated file cannot be mistaken for a
        // stale one.
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), send(load));
        assertEquals(List.of("ERROR ERROR_LOADING"), send(request("LOAD", "")));
        // A failed save is also kept as the status that readStatus returns afterwards.
        assertEquals(List.of("ERROR ERROR_SAVING"), send(request("SAVE", "")));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio468889_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandsServedPlaylistFilesAndSavesTheResult() throws Exception {
        try (ListServer server = new ListServer()) {
            // The M3U body holds a titled entry, a blank line and an untitled "radio" entry. The
            // PLS body gives its one file a Title1.
            server.files.put("/a.m3u", "#EXTM3U\n#EXTINF:5,Dawn\ndawn.mp3\n\nradio\n");
            server.files.put("/b.pls", "[playlist]\nFile1=night.ogg\nTitle1=Night\n");
            TrackArrays.set(new String[]{"morning.wav", "Morning", "FILE"},
                    new String[]{server.url("/a.m3u"), "Served", "M3U"},
                    new String[]{server.url("/b.pls"), "Other", "PLS"});
            Playlist placeholder = placeholder();
            Audio468889_PlaylistManager.setCurrentPlaylist(placeholder);
            // The player is handed the same placeholder, so the test can check that expansion
            // replaces the list on the player too.
            AudioService player = host.service(AudioService.class);
            player.setPlaylist(placeholder);
            // SAVE_AFTER_EXPANDING adds the save, so two replies arrive in this order.
            assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(expand()));

            Playlist expanded = Audio468889_PlaylistManager.getCurrentPlaylist();
            assertTrue(expanded.isSameAs(placeholder));
            assertSame(expanded, player.getPlaylist());
            // The test expects relative entries to be resolved against the served list's URL:
            // dawn.mp3 from /a.m3u becomes server.url("/dawn.mp3"). The plain FILE track keeps its
            // URL. Titles follow the EXTINF and Title1 lines. The untitled "radio" entry takes the
            // served track's title "Served" and the STREAM type.
            assertEquals("morning.wav " + server.url("/dawn.mp3") + " " + server.url("/radio")
                    + " " + server.url("/night.ogg"), describe(expanded, "url"));
            assertEquals("Morning Dawn Served Night", describe(expanded, "title"));
            assertEquals("FILE FILE STREAM FILE", describe(expanded, "type"));
            assertEquals(PlaylistStatus.SAVED, Audio468889_PlaylistManager.readStatus(app));
            // list.json is the file expand() names for this manager, so this loads what the
            // expansion saved.
            assertEquals(List.of("PLAYLIST_LOADED"),
                    send(Audio468889_PlaylistManager.createLoadIntent(app, "list.json")));
            assertTrue(Audio468889_PlaylistManager.getCurrentPlaylist().isEquivalentTo(expanded));

            // One list that can't be read fails the whole expansion.
            server.files.remove("/b.pls");
            assertEquals(List.of("ERROR ERROR_EXPANDING"), send(expand()));
        }
    }

    @Test
    public void cancelStopsTheRunningExpansionAndTheLoadQueuedBehindIt() throws Exception {
        try (ListServer server = new ListServer()) {
            server.files.put("/a.m3u", "dawn.mp3\n");
            // One served track only, so the single fetch is the moment the cancel arrives.
            TrackArrays.set(new String[]{server.url("/a.m3u"), "Served", "M3U"});
            Playlist placeholder = placeholder();
            Audio468889_PlaylistManager.setCurrentPlaylist(placeholder);
            // The running manager instance is fetched so the server's request hook can hand it
            // more start commands mid-fetch.
            Audio468889_PlaylistManager service = host.service(Audio468889_PlaylistManager.class);
            // While the list is being fetched, a load is asked for and then everything cancelled.
            server.onRequest = () -> {
                service.onStartCommand(request("LOAD", "list.json"), 0, 100);
                service.onStartCommand(request("CANCEL", null), 0, 101);
            };
            // Both pending requests report cancellation in queue order: first the expansion, then
            // the load that waited behind it.
            assertEquals(List.of("ERROR CANCELLED_EXPANDING", "ERROR CANCELLED_LOADING"),
                    send(expand()));
            // Cancelling leaves the placeholder current, writes no file, and leaves
            // CANCELLED_LOADING as the last recorded status.
            assertSame(placeholder, Audio468889_PlaylistManager.getCurrentPlaylist());
            assertFalse(app.getFileStreamPath("list.json").exists());
            assertEquals(PlaylistStatus.CANCELLED_LOADING,
                    Audio468889_PlaylistManager.readStatus(app));
        }
    }

    @Test
    public void theOtherManagerDoesTheSameUnderItsOwnPrefix() throws Exception {
        // Switched before the first send, because send() registers its receiver only once.
        manager = Audio468887_PlaylistManager.class;
        prefix = Audio468887_PlaylistManager.getActionPrefix();
        Playlist shipped = shipped();
        Audio468887_PlaylistManager.setCurrentPlaylist(shipped);
        assertEquals(List.of("PLAYLIST_SAVED"), send(request("SAVE", "other.json")));
        Audio468887_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(List.of("PLAYLIST_LOADED"),
                send(Audio468887_PlaylistManager.createLoadIntent(app, "other.json")));
        assertTrue(Audio468887_PlaylistManager.getCurrentPlaylist().isEquivalentTo(shipped));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), send(request("LOAD", "none.json")));
        assertEquals(List.of("ERROR ERROR_LOADING"), send(request("LOAD", "")));

        try (ListServer server = new ListServer()) {
            server.files.put("/a.m3u", "dawn.mp3\n");
            TrackArrays.set(new String[]{server.url("/a.m3u"), "Served", "M3U"});
            // The manager and the player each get their own placeholder. Afterwards both hold the
            // same expanded instance.
            Audio468887_PlaylistManager.setCurrentPlaylist(placeholder());
            host.service(AudioService.class).setPlaylist(placeholder());
            assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(expand()));
            assertEquals(server.url("/dawn.mp3"),
                    Audio468887_PlaylistManager.getCurrentPlaylist().urlAt(0));
            assertSame(Audio468887_PlaylistManager.getCurrentPlaylist(),
                    host.service(AudioService.class).getPlaylist());
            // Read through getStatus here rather than readStatus, for this manager.
            assertEquals(PlaylistStatus.SAVED, Audio468887_PlaylistManager.getStatus(app));
        }
    }

    // ----------------------------------------------------------
    private List<String> send(Intent intent) {
        if (!listening) {
            listening = true;
            IntentFilter filter = new IntentFilter();
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                    "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
            // An intent filter with no categories matches only broadcasts that carry none. Adding
            // the default category also lets broadcasts that carry only that category match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        }
        // Cleared before each request, so the returned list holds only this request's replies.
        heard.clear();
        app.startService(intent);
        // Runs the queued service work and broadcast delivery before the replies are read.
        host.settle();
        // A copy is returned, so the next send's clear does not empty a list a test still holds.
        return new ArrayList<>(heard);
    }

    private Intent request(String action, String filename) {
        // An explicit intent: action from the prefix plus "action." and the name, component from
        // the current manager class, and no data.
        Intent intent = new Intent(prefix + "action." + action, null, app, manager);
        // A null filename omits the extra entirely, as for CANCEL. An empty string is still sent,
        // and the tests expect that to fail.
        return filename != null ? intent.putExtra(EXTRA + "FILENAME", filename) : intent;
    }

    // As the screen asks for it.
    private Intent expand() {
        // The filename follows the selected manager, but the resource ids are always the
        // Audio468889 arrays, whichever manager runs.
        return request("EXPAND", manager == Audio468889_PlaylistManager.class ? "list.json" : "other.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio468889_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio468889_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio468889_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio468889_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Built without resources: only the shared key and the screen's class name as its playlist id
     * are set.
     */
    private Playlist placeholder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = KEY;
        builder.playlistId = Audio468889.class.getName();
        return builder.build();
    }

    /**
     * Built from the four resource arrays, which TrackArrays may have replaced for the current
     * test.
     */
    private Playlist shipped() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).withResources(app,
                R.array.Audio468889_track_files, R.array.Audio468889_track_titles,
                R.array.Audio468889_track_descriptions, R.array.Audio468889_track_types);
        builder.key = KEY;
        return builder.build();
    }

    /**
     * Reads the named public field of each AudioItem by reflection and joins the values with
     * single spaces. For example, "title" on the expanded list gives "Morning Dawn Served Night".
     * A name that is not a public field throws NoSuchFieldException.
     */
    private static String describe(Playlist playlist, String field) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            text.append(i > 0 ? " " : "").append(AudioItem.class.getField(field).get(playlist.get(i)));
        }
        return text.toString();
    }
}
