/*
 * Plays one track at a time with a single MediaPlayer, driven by the action intents that
 * onStartCommand dispatches and by the player's prepared, completion and error callbacks. A play
 * resolves its playlist and track, and playTrack either resumes the paused player or builds a new
 * one that starts in onPrepared; at a track's end the playlist advances or the service stops.
 * Every state, title and track change goes out through broadcast(). Playlist managers hand over
 * new copies from their threads through the static running instance, and the main-thread handler
 * applies them, which can also release a play that was waiting for its playlist.
 */
package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player. Screens bind it to read its state and start it with actions to play, pause, stop
 * and move between tracks; it tells them what happens through local broadcasts. It knows the
 * playlists that screens have handed it, the most recent first, and plays from the one that
 * playlistIndex picks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from playTrack's new player until onPrepared; each change is also stored on
     * the current playlist and broadcast by name.
     */
    public enum PlayerState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * START matches no branch of onStartCommand, so it only brings the service up.
     */
    private static final String ACTION_PREFIX =
            "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.audio.action.";
    static final String ACTION_START = ACTION_PREFIX + "START";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    /**
     * Extras of a play intent are read only in play; STATE, NOW_PLAYING_TEXT, SEEK_POSITION and
     * ERROR_MESSAGE travel the other way, in broadcasts.
     */
    private static final String EXTRA_TRACK_INDEX =
            "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE =
            "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID =
            "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE =
            "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE =
            "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT =
            "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION =
            "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE =
            "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.ERROR_MESSAGE";

    /**
     * broadcast() adds CATEGORY_DEFAULT to each of these, so a receiver's filter must accept that
     * category.
     */
    private static final String BROADCAST_PREFIX =
            "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // The instance that is running, for the playlist managers' static hand-overs.
    static AudioService running;

    /**
     * Index 0 is the playlist set most recently by setPlaylist.
     */
    final List<Playlist> playlists = new ArrayList<>();
    /**
     * Out of range, getPlaylist returns null, so plays and the previous and next actions do
     * nothing.
     */
    public int playlistIndex;

    /**
     * Bound to the main looper so hand-overs from the playlist managers' threads change playlists
     * on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;

    private MediaPlayer player;
    /**
     * True only from onPrepared until the next releasePlayer; it guards duration, position and
     * seek.
     */
    private boolean prepared;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Taken from the last play that carried PLAYER_TYPE and sent back with each state change.
     */
    private int playerType;
    // Whether a play of the paused track starts it again rather than resuming it.
    private boolean fromStart = true;
    // A play that waits for its playlist to be loaded.
    private Intent pendingPlay;

    // ----------------------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only while it still points here, so an instance that has since taken its place
        // stays reachable.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    // ----------------------------------------------------------
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted service may get a null intent; its null action matches no branch.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            Playlist playlist = getPlaylist();
            // Restart is true, so the new track is loaded fresh rather than resumed.
            if (playlist != null && playlist.previous()) {
                playTrack(playlist, playlist.currentIndex(), true);
            }
        } else if (ACTION_NEXT.equals(action)) {
            Playlist playlist = getPlaylist();
            // onCompletion passes AUTOMATIC instead, so the playlist can tell a skip from a
            // track's end.
            if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
                playTrack(playlist, playlist.currentIndex(), true);
            }
        }
        // ACTION_START only starts the service.
        return START_NOT_STICKY;
    }

    // ----------------------------------------------------------
    // Plays TRACK_INDEX of the playlist that PLAYLIST_ID names, or of the chosen one. A playlist
    // the player lacks is asked for with the intent's load intent, and played once it arrives.
    private void play(Intent intent) {
        // Without the extra, the previous play's type is kept.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null) {
            int index = indexOfPlaylist(playlistId);
            // The player lacks this playlist: the play is parked, the load intent fired, and
            // replacePlaylist resumes it once the playlist arrives.
            if (index == -1) {
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    // The whole intent is kept, so the later play sees the same index, type and
                    // ID.
                    pendingPlay = intent;
                    String title = intent.getStringExtra(EXTRA_TITLE);
                    if (title != null) {
                        setNowPlayingText(title);
                    }
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A load that can't be sent will never arrive, so nothing is left waiting.
                        pendingPlay = null;
                    }
                }
                // Without a load intent the play is dropped; either way nothing plays yet.
                return;
            }
            playlistIndex = index;
        }
        Playlist playlist = getPlaylist();
        if (playlist != null) {
            // Defaults to the playlist's current track; an invalid index falls back to 0, so track
            // 7 of a five-track playlist plays the first.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.currentIndex());
            // fromStart decides whether a paused track resumes or starts over.
            playTrack(playlist, playlist.isValid(index) ? index : 0, fromStart);
        }
    }

    private int indexOfPlaylist(String playlistId) {
        for (int i = 0; i < playlists.size(); i++) {
            if (TextUtils.equals(playlists.get(i).playlistId, playlistId)) return i;
        }
        return -1;
    }

    // ----------------------------------------------------------
    private void playTrack(Playlist playlist, int index, boolean restart) {
        AudioItem item = playlist.get(index);
        if (item == null) return;
        playlist.setCurrentIndex(index);

        // After a pause on track A, a play of A with restart false continues A; a play of B builds
        // a new player.
        if (!restart && state == PlayerState.Paused && item.matches(currentItem)) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }

        // Any previous player is released first; each new track gets its own MediaPlayer.
        releasePlayer();
        currentItem = item;
        setNowPlayingText(item.title);
        // Screens hear of the new track, then of Preparing; Playing follows in onPrepared.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlayerState.Preparing);

        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist's folder: folder music and url a.mp3
                // open music/a.mp3; with no folder the url is used as it is.
                String path = TextUtils.isEmpty(playlist.folder) ?
                        item.url : playlist.folder + "/" + item.url;
                // MediaPlayer allows the descriptor to be closed once setDataSource returns.
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                            afd.getLength());
                }
            } else {
                player.setDataSource(item.url);
            }
            // Until onPrepared, prepared stays false and duration and position read -1.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Bad paths or sources fail here at once; failures during preparation arrive in
            // onError instead.
            fail(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    // At a track's end the playlist moves on by its repeat and shuffle modes, or stops.
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Playlist playlist = getPlaylist();
        // When the playlist can't advance by its modes, the service stops and ends itself.
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            playTrack(playlist, playlist.currentIndex(), true);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void fail(AudioItem item) {
        // Unlike stop, this keeps the now-playing text, the running service and any waiting play.
        releasePlayer();
        setState(PlayerState.Stopped);
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play,
                item != null ? item.title : ""));
        broadcast(error);
    }

    // ----------------------------------------------------------
    private void pause() {
        // A pause while Preparing is ignored, and the track still starts when ready.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // A play still waiting for its playlist is dropped, so a late load won't start playback.
        pendingPlay = null;
        setState(PlayerState.Stopped);
        setNowPlayingText("");
        // The service ends once no screen is still bound to it.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    // ----------------------------------------------------------
    private void setState(PlayerState newState) {
        state = newState;
        // The current playlist carries the state too; replacePlaylist copies it onto a
        // replacement.
        Playlist playlist = getPlaylist();
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        // Null becomes empty, so getNowPlayingText never returns null.
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    // ----------------------------------------------------------
    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    // Playing from the web rather than from the device.
    public boolean isStreaming() {
        return currentItem != null && player != null && currentItem.isRemote();
    }

    public boolean hasTrack() {
        return player != null;
    }

    // In milliseconds, or -1 while no track is ready.
    public int getDuration() {
        // -1 while preparing or with no player; a three-minute track reads 180000 once prepared.
        return prepared ? player.getDuration() : -1;
    }

    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            broadcast(intent);
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    // ----------------------------------------------------------
    public Playlist getPlaylist() {
        // Null with no playlists or an index out of range; callers check for it.
        return playlistIndex >= 0 && playlistIndex < playlists.size() ?
                playlists.get(playlistIndex) : null;
    }

    // Puts the playlist first among the player's, in place of any copy of the same playlist.
    public void setPlaylist(Playlist playlist) {
        if (playlist == null) return;
        // Backwards, so a removal does not skip the next entry; isSameAs decides what counts as a
        // copy.
        for (int i = playlists.size() - 1; i >= 0; i--) {
            if (playlists.get(i).isSameAs(playlist)) playlists.remove(i);
        }
        // The others' indexes shift by one and playlistIndex is not changed here; replacePlaylist
        // sets it to 0 after calling this.
        playlists.add(0, playlist);
    }

    public void setFromStart(boolean fromStart) {
        this.fromStart = fromStart;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist playlist = getPlaylist();
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist playlist = getPlaylist();
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist playlist = getPlaylist();
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    // ----------------------------------------------------------
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    // ----------------------------------------------------------
    // From a playlist manager's thread: a loaded playlist.
    static void onPlaylistLoaded(Playlist playlist) {
        // Only a loaded playlist can start a waiting play; an expanded one only replaces its copy.
        handOver(playlist, true);
    }

    // From a playlist manager's thread: an expanded playlist.
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist, false);
    }

    private static void handOver(final Playlist playlist, final boolean loaded) {
        // Read once, so the posted task works on the instance that was running; with none, the
        // playlist is dropped.
        final AudioService service = running;
        if (service == null || playlist == null) return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.replacePlaylist(playlist, loaded);
            }
        });
    }

    /**
     * A new copy of a playlist replaces the one the player has when it still holds the track
     * being played, which keeps its place. A loaded playlist that a waiting play asked for is
     * played.
     */
    private void replacePlaylist(Playlist playlist, boolean loaded) {
        for (int i = 0; i < playlists.size(); i++) {
            if (!playlists.get(i).isSameAs(playlist)) continue;
            // The playing track is looked up by URL and title, then by URL alone, so a retitled
            // track still keeps its place.
            int index = currentItem != null ? playlist.indexOf(currentItem) : -1;
            if (index == -1 && currentItem != null) {
                index = playlist.indexOfUrl(currentItem.url);
            }
            // A copy that no longer holds the playing track is not used; with nothing playing, the
            // copy always replaces.
            if (currentItem == null || index != -1) {
                if (index != -1) playlist.setCurrentIndex(index);
                // The new copy takes the current state, since setState wrote it only onto the old
                // one.
                playlist.playerState = state;
                playlists.set(i, playlist);
            }
            break;
        }
        // Only the playlist whose ID the waiting play named releases it.
        if (loaded && pendingPlay != null && TextUtils.equals(playlist.playlistId,
                pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
            Intent intent = pendingPlay;
            pendingPlay = null;
            // It becomes the first playlist and is chosen, so play finds it by ID at index 0 and
            // no longer parks the intent.
            setPlaylist(playlist);
            playlistIndex = 0;
            play(intent);
        }
    }
}
