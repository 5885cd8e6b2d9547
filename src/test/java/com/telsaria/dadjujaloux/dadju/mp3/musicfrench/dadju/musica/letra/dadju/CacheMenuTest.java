/*
 * Opens the screen through Host, points chosen rows at a loopback server, and drives cache and
 * playback actions through the same context-menu items a long press builds. Each pick is followed
 * by settle, so the service intents it started have run. Menu titles are checked before and after,
 * showing which actions a row offers in each state. The server shared with AudioCacheTest gets an
 * extra /slow.mp3 path whose body arrives in small timed pieces, long enough for a cancel to reach
 * a download that is still running.
 */
package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The screen's cache and playback actions, picked from a row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class CacheMenuTest {

    HttpServer server;
    /**
     * Counted down once the slow response has sent its headers, so the test knows a download is
     * under way before it cancels.
     */
    final CountDownLatch slowStarted = new CountDownLatch(1);
    Host host;
    Audio468889 screen;
    AudioService player;
    AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = AudioCacheTest.serve(new ArrayList<>());
        // /slow.mp3 trickles out for up to two seconds, long enough to be cancelled on the way.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length, 100 * 1024 = 102400 bytes, matches the 100 blocks of 1024
            // written below.
            exchange.sendResponseHeaders(200, 100 * 1024);
            slowStarted.countDown();
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 100; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    // 100 blocks at 20 ms each take about two seconds.
                    Thread.sleep(20);
                }
            } catch (InterruptedException e) {
                // An interrupt is wrapped because the handler may only throw IOException.
                throw new IOException(e);
            }
        });
        host = new Host();
        // open() has already settled, and Host hands back the same service instances it delivers
        // intents to.
        screen = host.open().get();
        player = host.service(AudioService.class);
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    // The row's track, moved to the loopback server.
    AudioItem row(int position, String path) {
        // Reads the screen's private playlist field and rewrites the item's url in place, so both
        // the row and its menu see the server address.
        AudioItem item = ((Playlist) ReflectionHelpers.getField(screen, "playlist")).get(position);
        item.url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        return item;
    }

    List<MenuItem> menu(int position) {
        return Host.contextMenu(screen, position);
    }

    List<String> titles(int position) throws Exception {
        List<String> titles = new ArrayList<>();
        for (MenuItem item : menu(position)) titles.add(item.getTitle().toString());
        return titles;
    }

    /**
     * Uses the first item whose title matches exactly and requires the screen to report it
     * handled. A title that is not offered fails, listing the titles that were.
     */
    void pick(int position, String title) throws Exception {
        for (MenuItem item : menu(position)) {
            if (item.getTitle().toString().equals(title)) {
                assertTrue(screen.onContextItemSelected(item));
                return;
            }
        }
        fail(title + " not offered in " + titles(position));
    }

    @Test
    public void downloadAndPlayThenDeleteTheDownload() throws Exception {
        // Row 0 keeps its own url here, and it offers no download.
        assertFalse(titles(0).contains("Download and play")); // a bundled track
        AudioItem item = row(1, "/song.mp3");
        assertFalse(titles(1).contains("Delete download"));

        pick(1, "Download and play");
        host.settle();
        // Advancing PREPARE_MILLIS lets the player finish preparing and start.
        host.advance(Host.PREPARE_MILLIS);

        File file = new File(cache.cache.getFilePath(item.url));
        assertArrayEquals(AudioCacheTest.SONG, Files.readAllBytes(file.toPath()));
        assertSame(item, player.getCurrentItem());
        assertTrue(player.isPlaying());
        // Once the track is downloaded, the row no longer offers to queue a download.
        assertFalse(titles(1).contains("Queue download"));

        pick(1, "Delete download");
        host.settle();
        assertFalse(file.exists());
        assertFalse(cache.isInCache(item.url));
        assertTrue(titles(1).contains("Download and play"));
    }

    @Test
    public void withKeepCachedOffThePlayersNextChangeLetsTheDownloadGo() throws Exception {
        // commit() writes synchronously, so the setting holds before the next pick.
        PreferenceManager.getDefaultSharedPreferences(screen).edit()
                .putBoolean("KEEP_CACHED", false).commit();
        AudioItem item = row(1, "/song.mp3");
        pick(1, "Queue download");
        host.settle();
        File file = new File(cache.cache.getFilePath(item.url));
        assertTrue(file.exists());

        // With KEEP_CACHED off, the Play pick is followed by the downloaded file being removed.
        pick(1, "Play");
        host.settle();

        assertFalse(file.exists());
        assertFalse(cache.isInCache(item.url));
    }

    @Test
    public void cancelDownloadEndsTheRunningDownload() throws Exception {
        AudioItem item = row(1, "/slow.mp3");
        pick(1, "Queue download");
        // The downloader's worker starts on the request while the test goes on, as on a device.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        host.service(FileDownloader.class).onStartCommand(request, 0, 1);
        // Waits until the server has sent headers; five seconds bounds the wait if the request
        // never arrives.
        assertTrue(slowStarted.await(5, TimeUnit.SECONDS));

        pick(1, "Cancel download");
        host.settle();

        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(item.url).state);
        // No partial file is left in the cache directory.
        assertEquals(0, new File(cache.cache.getDirectory()).list().length);
        assertTrue(titles(1).contains("Queue download"));
    }

    @Test
    public void playPauseResumeResetAndStop() throws Exception {
        // Row 0 is moved to the server's song so its playback position is kept under that url.
        String url = row(0, "/song.mp3").url;
        pick(0, "Play");
        host.settle();
        host.advance(Host.PREPARE_MILLIS);
        assertTrue(player.isPlaying());
        assertFalse(titles(0).contains("Play"));

        pick(0, "Pause");
        host.settle();
        assertTrue(player.isPaused());
        pick(0, "Resume");
        host.settle();
        assertTrue(player.isPlaying());

        // One second passes and the cached position is set to match, so Reset has nonzero values
        // to clear in both the player and the cache.
        host.advance(1000);
        cache.setPlaybackPosition(url, 1000);
        pick(0, "Reset position");
        host.settle();
        assertEquals(0, player.getPosition());
        assertEquals(0, cache.getCacheItem(url).playbackPosition);

        pick(0, "Stop");
        host.settle();
        assertTrue(player.isStopped());
        assertTrue(titles(0).contains("Play"));
    }
}
