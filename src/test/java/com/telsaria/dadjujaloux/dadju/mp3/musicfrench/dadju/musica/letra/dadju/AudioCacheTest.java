/*
 * Drives the cache service's download, delete, save, load and merge jobs from end to end. Each
 * test starts the service with an intent or calls it directly, then Host.settle delivers the
 * queued intents and runs their workers, so the outcome can be checked at once. A loopback
 * HttpServer answers the requests and records each one's Accept header in accepts, which lets
 * tests count fetches. listen collects local broadcasts, and tests read back from disk the files
 * written through the cache map. Each test builds a new Host, which resets the service's static
 * audioCaches field.
 */
package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import static com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The cache service's jobs, with its helper services, against a loopback HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * The content is arbitrary; tests only compare the downloaded file with it byte for byte.
     */
    static final byte[] SONG = "ID3 not really a song".getBytes();

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one entry per request received, in arrival order, so its size is the number of fetches
     * that reached the server.
     */
    final List<String> accepts = new ArrayList<>();
    HttpServer server;
    Host host;
    AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // The device's background threads, run in turn so each step has finished when checked.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The server must be running before url() is called, because url reads its bound port.
        server = serve(accepts);
        host = new Host();
        // This is the same instance that Host delivers started intents to, so its fields show the
        // work those intents did.
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops at once, without waiting for exchanges still in progress.
        server.stop(0);
    }

    /** Serves /song.mp3 as audio, /page as a web page, and nothing else. */
    static HttpServer serve(List<String> accepts) throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 takes the default.
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The header is recorded before the path is looked at, so every request is counted,
            // including the one answered with 404.
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            String path = exchange.getRequestURI().getPath();
            // Any path other than /page gets the song bytes and an audio type. /missing.mp3
            // differs only in its 404 status, so the song body still arrives along with the error
            // code.
            byte[] body = path.equals("/page") ? "<html></html>".getBytes() : SONG;
            exchange.getResponseHeaders().add("Content-Type",
                    path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Returns a live list that the receiver appends each matching action to, so broadcasts sent
     * later appear in it in order. The default category is in the filter so that broadcasts
     * carrying that category still match.
     */
    static List<String> listen(String... actions) {
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) filter.addAction(action);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        heard.add(intent.getAction());
                    }
                }, filter);
        return heard;
    }

    /**
     * Builds an explicit intent to the cache service with one string extra; startService only
     * queues it until Host.settle delivers it.
     */
    Intent action(String action, String extra, String value) {
        return new Intent(action, null, app, AudioCacheService.class).putExtra(extra, value);
    }

    /**
     * Gives the path the cache map assigns to the url, whether or not the file exists yet.
     */
    File fileOf(String url) {
        return new File(cache.cache.getFilePath(url));
    }

    @Test
    public void downloadActionFetchesIntoTheCacheThenAnswersAlreadyInCache() throws Exception {
        // Listening starts before the first request so that both answers are caught, in order.
        List<String> heard = listen(BROADCAST_DOWNLOADED_CACHED, BROADCAST_ALREADY_IN_CACHE);
        String url = url("/song.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);

        // The autoplay flag and its PendingIntent go with the request; the test expects that
        // intent to be fired once the download finishes, as the first broadcast recorded.
        app.startService(action(ACTION_DOWNLOAD, FROM_URI, url)
                .putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, autoplay));
        host.settle();

        assertArrayEquals(SONG, Files.readAllBytes(fileOf(url).toPath()));
        assertEquals("audio/*", accepts.get(0));
        assertTrue(cache.isInCache(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(url).state);
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The service has left foreground state once the download ends.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A second download of the same url makes no new request, since accepts stays at 1. The
        // item moves from DOWNLOADED to READY, and ALREADY_IN_CACHE is broadcast.
        app.startService(action(ACTION_DOWNLOAD, FROM_URI, url));
        host.settle();
        assertEquals(1, accepts.size());
        assertEquals(CacheItem.CacheStatus.READY, cache.getCacheItem(url).state);
        assertEquals(List.of(BROADCAST_DOWNLOADED_CACHED, BROADCAST_ALREADY_IN_CACHE), heard);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void refusedFailedAndOfflineDownloadsKeepNoFile() {
        List<String> heard = listen(BROADCAST_ERROR);
        // /page arrives as text/html and /missing.mp3 as a 404; each must end in ERROR with no
        // file left behind.
        for (String path : new String[]{"/page", "/missing.mp3"}) {
            assertTrue(cache.queueDownload(url(path)));
            host.settle();
            assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(url(path)).state);
            assertFalse(cache.isInCache(url(path)));
            // list() returns null when the directory is missing, which would fail here with an
            // exception rather than an assertion.
            assertEquals(0, fileOf(url(path)).getParentFile().list().length);
        }
        // There is one error broadcast for each of the two failed urls.
        assertEquals(2, heard.size());

        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // Offline, queueDownload refuses at once and the url is not tracked. accepts still holding
        // 2 shows that no third request went out.
        assertFalse(cache.queueDownload(url("/song.mp3")));
        assertFalse(cache.isTracked(url("/song.mp3")));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertEquals(2, accepts.size());
    }

    @Test
    public void deleteActionRemovesTheDownloadedFile() {
        List<String> heard = listen(BROADCAST_DELETED);
        String url = url("/song.mp3");
        // Queued directly and settled, so the file exists before the delete action arrives.
        cache.queueDownload(url);
        host.settle();
        File file = fileOf(url);
        assertTrue(file.exists());

        app.startService(action(ACTION_DELETE, FROM_URI, url));
        host.settle();

        assertFalse(file.exists());
        assertFalse(cache.isInCache(url));
        // The file is gone, but the item stays tracked and returns to READY.
        assertEquals(CacheItem.CacheStatus.READY, cache.getCacheItem(url).state);
        assertEquals(List.of(BROADCAST_DELETED), heard);
    }

    @Test
    public void saveCacheThenLoadCacheRoundTripsTheMap() {
        List<String> heard = listen(BROADCAST_SAVED);
        // .invalid is a reserved domain that never resolves; every field below is set by hand and
        // nothing is fetched.
        String url = "http://example.invalid/a.mp3";
        cache.setStatus(url, CacheItem.CacheStatus.PAUSED);
        // After loading, only the file name a.mp3 is expected back, not the full path.
        cache.cache.setFilePath(url, "/x/a.mp3");
        // setDownloaded(true) is read back as the item's keep flag.
        cache.setDownloaded(url, true);
        cache.setProgress(url, 40);
        cache.setPlaybackPosition(url, 1500);

        app.startService(action(ACTION_SAVE_CACHE, FILENAME, "copy.dat"));
        host.settle();
        assertEquals(List.of(BROADCAST_SAVED), heard);
        app.startService(action(ACTION_LOAD_CACHE, FILENAME, "copy.dat"));
        host.settle();

        // The map loaded under copy.dat is a separate object from the service's current map, yet
        // holds every field set above.
        AudioCacheMap loaded = AudioCacheService.getCache("copy.dat");
        assertNotSame(cache.cache, loaded);
        CacheItem item = loaded.getCacheItem(url);
        assertEquals(CacheItem.CacheStatus.PAUSED, item.state);
        assertEquals("a.mp3", item.fileName);
        assertTrue(item.keep);
        assertEquals(40, item.progress);
        assertEquals(1500, item.playbackPosition);
    }

    @Test
    public void mergeCacheFileFoldsAnotherCacheFileInOnce() {
        List<String> heard = listen(BROADCAST_LOADED);
        // The save below passes an empty FILENAME, and a.mp3 is later found by merging other.dat,
        // so the entry set here ends up in that file.
        cache.setCurrentFile("other.dat");
        cache.setStatus("http://example.invalid/a.mp3", CacheItem.CacheStatus.STOPPED);
        app.startService(action(ACTION_SAVE_CACHE, FILENAME, ""));
        host.settle();
        // Switching back to audio.dat puts b.mp3 in the current map; settling lets any work queued
        // by the switch finish.
        cache.setCurrentFile("audio.dat");
        cache.setStatus("http://example.invalid/b.mp3", CacheItem.CacheStatus.PAUSED);
        host.settle();

        // The merge brings in a.mp3, keeps b.mp3, deletes other.dat and broadcasts LOADED once.
        cache.mergeCacheFile("other.dat");
        host.settle();

        assertEquals(CacheItem.CacheStatus.STOPPED, cache.getCacheItem("http://example.invalid/a.mp3").state);
        assertEquals(CacheItem.CacheStatus.PAUSED, cache.getCacheItem("http://example.invalid/b.mp3").state);
        // The service keeps the same map object: the merge adds to it rather than replacing it.
        assertSame(cache.cache, AudioCacheService.getCache("audio.dat"));
        assertFalse(app.getFileStreamPath("other.dat").exists());
        assertEquals(List.of(BROADCAST_LOADED), heard);
        // A second merge, with other.dat already gone, queues no service start.
        cache.mergeCacheFile("other.dat");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadFinishedAfterTheCacheFileChangedIsRecordedInItsOwnFile() throws Exception {
        List<String> heard = listen(BROADCAST_DOWNLOADED_CACHED);
        String url = url("/song.mp3");
        // The download is queued while first.dat is current, and the file is switched before
        // settle runs it. The result must therefore land in first.dat, not in the map now current.
        cache.setCurrentFile("first.dat");
        cache.queueDownload(url);
        cache.setCurrentFile("second.dat");
        host.settle();

        assertFalse(cache.isTracked(url));
        // Loading first.dat from disk shows that the finished download was written there.
        AudioCacheMap first = AudioCacheMap.load(app, "first.dat");
        assertTrue(first.isInCache(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, first.getStatus(url));
        assertEquals(List.of(BROADCAST_DOWNLOADED_CACHED), heard);
    }
}
