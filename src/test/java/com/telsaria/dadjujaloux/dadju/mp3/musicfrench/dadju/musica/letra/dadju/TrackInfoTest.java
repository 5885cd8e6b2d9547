/*
 * Checks the track-info lookups started from a row's context menu, for a bundled track and for
 * live streams. setUp queues every AsyncTask in lookups instead of running it, and starts a local
 * HTTP server that serves a status page and counts each read. runLookups then runs the queued
 * tasks one at a time and idles the main looper so their results reach the screen. Between these
 * steps each test reads the dialog Robolectric shows last.
 */
package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info from a row's context menu: the lookups, their dialogs and what they keep. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    // Lookups wait here until the test runs them, so a test can cancel one in flight.
    private final List<Runnable> lookups = new ArrayList<>();
    /**
     * Requests the local server got for its status page; a test reads this to tell whether a
     * lookup reached the server.
     */
    private final AtomicInteger statusReads = new AtomicInteger();
    private HttpServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // The queuing here is what lets a test see the progress dialog before any result, or
        // cancel a lookup before it runs.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        // Port 0 lets the system pick a free port, which openWithStreams reads back into the
        // stream addresses.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusReads.incrementAndGet();
            // The values land as the stream test expects: 12 becomes the listeners, 25 the unique
            // ones, 30 the peak, 100 the maximum, 128 the bitrate in kbps, and Night Song joins
            // the title.
            byte[] page = "<html><body>12,1,30,100,25,128,Night Song</body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        host = new Host();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void runLookups() {
        // Looping until the list is empty also runs a task that was queued while another ran or
        // while the looper idled.
        while (!lookups.isEmpty()) {
            lookups.remove(0).run();
            // Idling handles the main-thread work a finished task posted before the next task
            // starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void chooseTrackInfo(Audio468889 screen, int row) {
        // assertTrue fails the test when Host.chooseFromContextMenu returns false.
        assertTrue(Host.chooseFromContextMenu(screen, row, 6));
    }

    // The user closes the info dialog. Robolectric prepares a managed dialog only when it creates
    // it, where Android prepares it on every show, so the closed one is dropped for the next.
    private static void closeInfo(Audio468889 screen) {
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.removeDialog(2);
    }

    private static String text(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden field gives null, so assertNull checks that a field is not shown, not that it
        // is empty.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    // Two live streams, loaded through the playlist manager: one whose server answers, one
    // whose server is gone.
    private Audio468889 openWithStreams(ActivityController<Audio468889>[] controller)
            throws Exception {
        // Opening and closing a server yields a port where nothing listens, so the second stream's
        // status read fails.
        HttpServer gone = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int gonePort = gone.getAddress().getPort();
        gone.stop(0);
        controller[0] = host.open();
        Audio468889 screen = controller[0].get();
        // Sixty lines of description make the dialog's text tall enough to scroll, which the
        // rotation test relies on.
        host.loadPlaylist(screen, "{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort()
                        + "/stream\",\"type\":\"STREAM\",\"title\":\"Radio\",\"description\":\""
                        + "A line about the station.\\n".repeat(60) + "\"}",
                "{\"url\":\"http://127.0.0.1:" + gonePort + "/stream\",\"type\":\"STREAM\","
                        + "\"title\":\"Quiet Radio\",\"description\":\"\"}");
        return screen;
    }

    @Test
    public void bundledTrackShowsItsTagsElseAToast() throws Exception {
        // Each asset then reaches the metadata retriever as asset@ plus its start offset, so tags
        // and errors can be set per file by that key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Audio468889 screen = host.open().get();
        long morning = screen.getAssets().openFd("Audio468889/morning.wav").getStartOffset();
        long afternoon = screen.getAssets().openFd("Audio468889/afternoon.wav").getStartOffset();
        DataSource tagged = DataSource.toDataSource("asset@" + morning);
        ShadowMediaMetadataRetriever.addMetadata(tagged,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(tagged,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Daylight");
        ShadowMediaMetadataRetriever.addMetadata(tagged,
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // Reading the second bundled track throws, which the screen reports with the toast checked
        // below.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset@" + afternoon),
                new IllegalArgumentException("unreadable"));

        chooseTrackInfo(screen, 0);
        // The lookup is still queued, so only the progress dialog is up.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        runLookups();
        assertEquals("Morning", text(R.id.title_text));
        assertEquals("The Tones", text(R.id.artist_text));
        assertEquals("Daylight", text(R.id.album_text));
        assertEquals("2024", text(R.id.year_text));
        // A bundled track has no server status, so that field is hidden.
        assertNull(text(R.id.shoutcast_text));
        assertEquals("A low tone.", text(R.id.description_text));

        closeInfo(screen);
        chooseTrackInfo(screen, 1);
        runLookups();
        assertEquals("Could not get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void streamShowsItsServersStatusAndAFailedOneIsNotFetchedAgain() throws Exception {
        Audio468889 screen = openWithStreams(new ActivityController[1]);

        chooseTrackInfo(screen, 0);
        runLookups();
        // The stream's own title and the song title from the status page are joined by a blank
        // line.
        assertEquals("Radio\n\nNight Song", text(R.id.title_text));
        assertEquals("Online\nListeners: 12 (unique: 25)\nPeak listeners: 30\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", text(R.id.shoutcast_text));

        closeInfo(screen);
        chooseTrackInfo(screen, 1);
        runLookups();
        assertEquals("Quiet Radio", text(R.id.title_text));
        // The failed read leaves only the stream title and hides the status field.
        assertNull(text(R.id.shoutcast_text));

        closeInfo(screen);
        chooseTrackInfo(screen, 1);
        // Asking again for the failed stream queues no lookup; the dialog comes from main-thread
        // work alone, and the server still counts only the first stream's read.
        assertTrue(lookups.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Quiet Radio", text(R.id.title_text));
        assertEquals(1, statusReads.get());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        Audio468889 screen = openWithStreams(new ActivityController[1]);

        chooseTrackInfo(screen, 0);
        // Cancelling before the queued lookup runs must keep it from reading the status page and
        // must clear the screen's gettingTrackInfo.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        runLookups();

        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(0, statusReads.get());
        assertNull(screen.gettingTrackInfo);
    }

    @Test
    public void rotationKeepsTheShownDialogsFieldsAndScroll() throws Exception {
        ActivityController<Audio468889>[] controller = new ActivityController[1];
        Audio468889 screen = openWithStreams(controller);
        chooseTrackInfo(screen, 0);
        runLookups();
        ScrollView scroll = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        scroll.scrollTo(0, 40);

        // Recreating rebuilds the activity; the checks below read the dialog the rebuilt screen
        // shows last.
        controller[0].recreate();
        host.settle();

        assertEquals("Radio\n\nNight Song", text(R.id.title_text));
        assertTrue(text(R.id.shoutcast_text).startsWith("Online"));
        // The scroll of 40 set before the rebuild must come back.
        assertEquals(40, ((ScrollView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.scrollview)).getScrollY());
    }
}
