/*
 * Runs the screen's playback features against the real player service, with media timing set by
 * Host: each source lasts TRACK_MILLIS and is ready PREPARE_MILLIS after it is set. Tests act as a
 * user would, through view clicks, options-menu items, list rows and the seek bar. They then call
 * settle or advance so that service intents and main-thread timers run before anything is read.
 * Results come from the screen's texts and visibility, the player's state, and the preferences
 * file where the screen stores its modes. The bundled list holds Morning, Afternoon and Evening,
 * in that order.
 */
package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The screen's playback jobs, through the screen and the real player. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built as a field, so it resets static state before any screen or service of this test
     * exists.
     */
    private final Host host = new Host();
    private Audio468889 screen;

    /**
     * Looked up on each call; Host creates the service on first use and returns the same instance
     * afterwards.
     */
    private AudioService player() {
        return host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * getChildAt counts visible child views, so the index equals the list position only while the
     * list is scrolled to the top.
     */
    private View row(int index) {
        return ((ListView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    /**
     * A click runs only the view's listener; settle then delivers any service intents the listener
     * started.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    // Taps a row and waits until its track is ready.
    private void play(int index) {
        row(index).performClick();
        host.settle();
        // Advancing PREPARE_MILLIS lets the tapped track finish preparing and start.
        host.advance(Host.PREPARE_MILLIS);
    }

    /**
     * Builds a playlist of the bundled tracks under the given key and id, so one built with
     * another id holds the same tracks but is a different playlist.
     */
    private Playlist bundled(String key, String playlistId) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = key;
        builder.playlistId = playlistId;
        builder.withResources(app, R.array.Audio468889_track_files,
                R.array.Audio468889_track_titles, R.array.Audio468889_track_descriptions,
                R.array.Audio468889_track_types);
        return builder.build();
    }

    // Another screen's playlist of the same tracks, which the player holds.
    private void playerHoldsAnotherPlaylist() {
        player().setPlaylist(bundled("Audio468889/other", "other"));
    }

    private String shared() {
        menu(R.id.share);
        // Share starts an activity, so its intent is taken from the started-activity queue; each
        // call consumes one.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private int iconOf(int id) {
        // Gives the drawable resource the button's image was created from, which tells the repeat
        // icons apart.
        return shadowOf(((ImageButton) screen.findViewById(id)).getDrawable())
                .getCreatedFromResId();
    }

    private String pref(String key) {
        // The modes are stored in a preferences file named by this full class name.
        return app.getSharedPreferences(
                "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioActivity",
                0).getString(key, null);
    }

    // ----------------------------------------------------------
    @Test
    public void tappingARowPlaysItsTrack() {
        screen = host.open().get();
        play(1);

        // Row 1 of the bundled list is Afternoon.
        assertEquals("Afternoon", text(R.id.track_title));
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        assertTrue(row(1).isActivated());
        // The seek bar's maximum is the track length, 5000 ms, which is shown as 0:05.
        assertEquals(Host.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:05", text(R.id.time_total));
        // After 2500 ms the clock reads 0:02, so the seconds are truncated rather than rounded up
        // to 0:03.
        host.advance(2500);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void playPausePreviousNextAndStopControlThePlayer() {
        screen = host.open().get();
        play(0);
        host.advance(1000);

        click(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(shown(R.id.play));
        // The position taken at pause must not change while another second passes.
        int pausedAt = player().getPosition();
        host.advance(1000);
        assertEquals(pausedAt, player().getPosition());

        // Play resumes the paused track where it was.
        click(R.id.play);
        // Half a second after resuming, the position lies between pausedAt and pausedAt + 1000.
        host.advance(500);
        assertTrue(player().isPlaying());
        assertTrue(shown(R.id.pause));
        assertTrue(player().getPosition() > pausedAt);
        assertTrue(player().getPosition() < pausedAt + 1000);

        // From Morning, Next goes to Afternoon. Two Previous presses then go back to Morning and
        // wrap round to Evening.
        click(R.id.next);
        host.advance(Host.PREPARE_MILLIS);
        assertEquals("Afternoon", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        host.advance(Host.PREPARE_MILLIS);
        assertEquals("Evening", text(R.id.track_title));
        assertTrue(player().isPlaying());

        menu(R.id.stop);
        assertTrue(player().isStopped());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        // Row 2, Evening, loses its activated mark once playback stops.
        assertFalse(row(2).isActivated());
    }

    @Test
    public void previousAndNextOnlyMoveTheCursorWhileAnotherPlaylistPlays() {
        // Before the screen opens, the player is given another playlist of the same tracks and
        // starts playing it.
        playerHoldsAnotherPlaylist();
        app.startService(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class));
        host.settle();
        screen = host.open().get();
        host.advance(Host.PREPARE_MILLIS);
        Playlist other = player().getPlaylist();

        // Two Next presses leave row 1 selected; two Previous presses from there go to row 0 and
        // wrap round to row 2.
        click(R.id.next);
        click(R.id.next);
        host.advance(Host.PREPARE_MILLIS);
        assertTrue(row(1).isSelected());
        click(R.id.prev);
        click(R.id.prev);
        host.advance(Host.PREPARE_MILLIS);
        assertTrue(row(2).isSelected());
        assertFalse(row(1).isSelected());

        // The screen shows no track, while the player keeps playing the other playlist at index 0,
        // untouched by the cursor moves.
        assertEquals("No track", text(R.id.track_title));
        assertTrue(player().isPlaying());
        assertEquals(other, player().getPlaylist());
        assertEquals(0, other.currentIndex());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        screen = host.open().get();
        play(0);
        SeekBar bar = screen.findViewById(R.id.seekbar);

        // A down and an up at the same point, 60% across the bar, act as a tap that moves the
        // thumb there. That is roughly 3000 of 5000 ms, well past 1000.
        long now = SystemClock.uptimeMillis();
        float x = bar.getWidth() * 0.6f;
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        host.settle();

        int target = bar.getProgress();
        assertTrue(target > 1000);
        // The player seeks to exactly the bar's progress, and the time text shows that same value
        // formatted.
        assertEquals(target, player().getPosition());
        assertEquals(TimeFormatter.format(target), text(R.id.time_current));
    }

    @Test
    public void repeatButtonAndMenuSetTheModeThePlayerFollows() {
        screen = host.open().get();

        // Successive clicks cycle through ONE_TRACK, ALL_TRACKS and OFF, each confirmed by a
        // toast, the stored pref and, for the first two, an icon.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));
        play(1);
        // Waiting a full track plus preparation shows what follows the end: with one-track repeat,
        // Afternoon starts again, so the position is back under a second.
        host.advance(Host.TRACK_MILLIS + Host.PREPARE_MILLIS);
        assertTrue(player().isPlaying());
        assertTrue(player().getPosition() < 1000);
        assertEquals("Afternoon", text(R.id.track_title));

        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_black_24dp, iconOf(R.id.indicator_repeat));
        // With all tracks repeating, Evening's end wraps round to Morning.
        play(2);
        host.advance(Host.TRACK_MILLIS + Host.PREPARE_MILLIS);
        assertEquals("Morning", text(R.id.track_title));

        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", pref("REPEAT_MODE"));
        // With repeat off, Afternoon is followed by Evening, and Evening's end stops the player
        // instead of wrapping.
        play(1);
        host.advance(Host.TRACK_MILLIS + Host.PREPARE_MILLIS);
        assertEquals("Evening", text(R.id.track_title));
        host.advance(Host.TRACK_MILLIS + Host.PREPARE_MILLIS);
        assertTrue(player().isStopped());
        assertEquals("No track", text(R.id.track_title));

        // The options-menu items set the same pref and the player's mode directly.
        menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
    }

    @Test
    public void shuffleButtonAndMenuSetTheModeThePlayerFollows() {
        screen = host.open().get();
        ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
        // The play button's color filter is taken as the highlight color; shuffle must carry it
        // only while shuffle is on.
        Object onColor = ((ImageButton) screen.findViewById(R.id.play)).getColorFilter();
        assertNotEquals(onColor, shuffle.getColorFilter());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals(onColor, shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertNotEquals(onColor, shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());

        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());

        // With all tracks repeating, the shuffled order plays every track before any again.
        menu(R.id.repeat_mode_all);
        play(0);
        Set<String> heard = new HashSet<>();
        // Three track lengths in a row must give three different titles.
        for (int i = 0; i < 3; i++) {
            heard.add(text(R.id.track_title));
            host.advance(Host.TRACK_MILLIS + Host.PREPARE_MILLIS);
        }
        assertEquals(3, heard.size());

        // Switching shuffle on again reshuffles, until Next plays out of list order.
        List<String> listOrder = Arrays.asList("Morning", "Afternoon", "Evening");
        // A shuffle can happen to keep list order, so shuffle is switched on again for as long as
        // Next still plays in list order.
        while (playedWithNextFromRow0().equals(listOrder)) {
            menu(R.id.shuffle_mode_on);
        }
        // With shuffle off, Next from row 0 plays in list order again.
        menu(R.id.shuffle_mode_off);
        assertEquals(listOrder, playedWithNextFromRow0());
    }

    /**
     * Plays row 0 and records three titles, pressing Next after each one, so the list shows the
     * order in which Next moves through the tracks.
     */
    private List<String> playedWithNextFromRow0() {
        play(0);
        List<String> played = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            played.add(text(R.id.track_title));
            click(R.id.next);
            host.advance(Host.PREPARE_MILLIS);
        }
        return played;
    }

    @Test
    public void shareTellsThePlayingTrackElseTheCurrentRowElseTheApp() {
        // At first nothing of this screen plays and no row is current, so the app's own text is
        // shared. One Next makes Morning current, and playing row 2 makes Evening the track that
        // is told.
        playerHoldsAnotherPlaylist();
        screen = host.open().get();

        assertEquals("Listening to Dadju Audio", shared());
        click(R.id.next);
        assertEquals("Listening to Morning", shared());
        play(2);
        assertEquals("Listening to Evening", shared());
    }

    @Test
    public void goToCurrentTrackBringsThePlayingRowIntoView() throws IOException {
        screen = host.open().get();
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // Twenty tracks are more than the visible rows, so the playing track can be scrolled out
        // of view.
        String[] tracks = new String[20];
        for (int i = 0; i < tracks.length; i++) {
            tracks[i] = "{\"url\":\"http://localhost/" + i + ".mp3\",\"type\":\"FILE\","
                    + "\"title\":\"Track " + i + "\",\"description\":\"\"}";
        }
        host.loadPlaylist(screen, tracks);
        ListView list = screen.findViewById(R.id.recycler);
        // Scrolling to row 19 makes it the last child view, which is then tapped; child indexes
        // count visible rows only.
        list.setSelection(19);
        host.settle();
        play(list.getChildCount() - 1);
        assertEquals("Track 19", text(R.id.track_title));
        list.setSelection(0);
        host.settle();
        assertTrue(list.getLastVisiblePosition() < 19);

        menu(R.id.goto_current_track);
        // The count is still 1, from the earlier No current track toast, so this time no toast
        // appears and the list scrolls until row 19 is last visible.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(19, list.getLastVisiblePosition());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrackOnceBound() {
        // AutoPlayTrack 2 is Evening's row, which plays once the screen has settled and
        // preparation time passes.
        screen = host.open(new Intent(app, Audio468889.class).putExtra("AutoPlayTrack", 2)).get();
        host.advance(Host.PREPARE_MILLIS);

        assertTrue(player().isPlaying());
        assertEquals("Evening", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void aPlayOfAPlaylistThePlayerLacksWaitsForItsLoadAndReloadsKeepTheTrack()
            throws Exception {
        String key = "Audio468889/playlist_897209_702461_468889";
        String id = Audio468889.class.getName();
        // Saves the playlist where the load intent will read it. The play intent below names its
        // id and carries a PendingIntent to that load, so the player can obtain a playlist it does
        // not yet hold.
        new Playlist.PlaylistFile(bundled(key, id)).save(app, "Audio468889_playlist.json");
        String extra = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.";
        // Every extra key begins with the package prefix held in extra.
        app.startService(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(extra + "TRACK_INDEX", 2)
                .putExtra(extra + "PLAYLIST_ID", id)
                .putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio468889_PlaylistManager.createLoadIntent(app,
                                "Audio468889_playlist.json"), PendingIntent.FLAG_IMMUTABLE)));
        host.settle();
        host.advance(Host.PREPARE_MILLIS);
        assertTrue(player().isPlaying());
        assertEquals("Evening", player().getNowPlayingText());

        // A fresh object with the same key and id is announced as expanded, then an unrelated
        // playlist as loaded. The player must take the first, carrying index 2 into it, and ignore
        // the second.
        Playlist reloaded = bundled(key, id);
        AudioService.onPlaylistExpanded(reloaded);
        AudioService.onPlaylistLoaded(bundled("Audio468889/other", "other"));
        host.settle();
        assertSame(reloaded, player().getPlaylist());
        assertEquals(2, reloaded.currentIndex());
        assertTrue(player().isPlaying());
    }

    @Test
    public void aPlayerErrorShowsInTheTrackTitle() {
        // Every source now reports an unknown media error 1000 ms into playback, and advancing
        // 1500 ms after preparation passes that point.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info =
                    new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, Host.PREPARE_MILLIS);
            info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        screen = host.open().get();
        play(1);
        host.advance(1500);

        // The title then names the failing track, and the player is stopped with Play shown again.
        assertEquals("Unable to play Afternoon", text(R.id.track_title));
        assertTrue(player().isStopped());
        assertTrue(shown(R.id.play));
    }
}
