/*
 * Opens the Audio468889 screen through Host and checks its list as shown, reading titles straight
 * from the ListView adapter. With shipped tracks the screen offers no refresh item. With a served
 * M3U track it expands and saves the list. It then refreshes while keeping the playing track. On
 * stop it saves the list with its place, and on restart it reloads or expands again, depending on
 * the stored status. host.settle runs before each check, so service work and broadcasts have
 * finished.
 */
package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.RotateDrawable;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

/** The screen with tracks that playlist files list: loaded, expanded, saved and refreshed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackArrays.class)
public class PlaylistScreenTest {

    /**
     * Two titled entries with no #EXTM3U header; the tests still expect both titles to come
     * through.
     */
    private static final String LIST = "#EXTINF:5,Dawn\ndawn.mp3\n#EXTINF:5,Noon\nnoon.mp3\n";

    @Before
    public void shippedArrays() {
        TrackArrays.clear();
    }

    @Test
    public void shippedTracksNeedNoRefresh() {
        Audio468889 screen = new Host().open().get();
        // With only shipped tracks, the options menu has no refresh item at all.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void expandedListRefreshesKeepingThePlayingTrackAndComesBackOnRestart() throws Exception {
        try (ListServer server = new ListServer()) {
            server.files.put("/a.m3u", LIST);
            TrackArrays.set(new String[]{"morning.wav", "Morning", "FILE"},
                    new String[]{server.url("/a.m3u"), "Served", "M3U"});
            Host host = new Host();
            ActivityController<Audio468889> controller = host.open();
            Audio468889 screen = controller.get();
            // No saved list yet, so the served one is expanded, shown and saved.
            assertEquals("Morning Dawn Noon", titles(screen));
            assertEquals(PlaylistStatus.SAVED, Audio468889_PlaylistManager.readStatus(screen));

            // Row 2 is Noon. Advancing PREPARE_MILLIS lets the player finish preparing before its
            // current item is read.
            screen.onItemClick(2);
            host.advance(Host.PREPARE_MILLIS);
            AudioService player = host.service(AudioService.class);
            assertEquals("Noon", player.getCurrentItem().title);

            // A track comes before Noon now; Refresh spins until the list is expanded again.
            server.files.put("/a.m3u", "intro.mp3\n" + LIST);
            MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
            // The spinner is detected by the refresh icon's type: it is a RotateDrawable only
            // while the expansion runs.
            assertFalse(refresh.getIcon() instanceof RotateDrawable);
            shadowOf(screen).clickMenuItem(R.id.refresh);
            assertTrue(refresh.getIcon() instanceof RotateDrawable);
            host.settle();
            assertFalse(refresh.getIcon() instanceof RotateDrawable);
            // The new intro entry has no EXTINF line, so it shows the served track's title,
            // "Served".
            assertEquals("Morning Served Dawn Noon", titles(screen));
            ListAdapter rows = ((ListView) screen.findViewById(R.id.recycler)).getAdapter();
            // The rows show the player's own item objects. The index moves from 2 to 3 because one
            // entry was inserted before Noon, so the same track keeps playing.
            assertSame(player.getPlaylist().get(3), rows.getItem(3));
            assertEquals(3, player.getPlaylist().currentIndex());
            assertTrue(player.isPlaying());

            // Leaving saves the list with its place; coming back reloads it, as it was saved.
            File saved = screen.getFileStreamPath("Audio468889_playlist.json");
            // The file is deleted first, so its existence afterwards proves the stop wrote it
            // anew.
            assertTrue(saved.delete());
            controller.pause().stop();
            host.settle();
            Playlist.PlaylistFile file = new Playlist.PlaylistFile();
            file.load(screen, saved.getName());
            assertEquals(3, file.createPlaylist(screen).currentIndex());
            // The served list goes back to two entries, so seeing four titles after the restart
            // shows the saved file was used.
            server.files.put("/a.m3u", LIST);
            controller.restart();
            host.settle();
            assertEquals("Morning Served Dawn Noon", titles(screen));

            // Left while only expanded, it is expanded again.
            controller.stop();
            host.settle();
            // Storing EXPANDED in the manager's preferences makes the restart treat the saved list
            // as only expanded. The screen fetches again and picks up the two-entry list.
            screen.getSharedPreferences(
                    "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.Audio468889.PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDED").commit();
            controller.restart();
            host.settle();
            assertEquals("Morning Dawn Noon", titles(screen));
        }
    }

    /**
     * Joins the title of each adapter row with single spaces, in row order.
     */
    private static String titles(Audio468889 screen) {
        ListAdapter rows = ((ListView) screen.findViewById(R.id.recycler)).getAdapter();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows.getCount(); i++) {
            text.append(i > 0 ? " " : "").append(((AudioItem) rows.getItem(i)).title);
        }
        return text.toString();
    }
}
