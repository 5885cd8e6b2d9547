package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item and context
 * listener for PlaylistAdapter, which refreshList passes `this` to. All of its fields are read and
 * written from these main-thread callbacks, except in CacheSyncTask, whose background step reads
 * the playlist and both service references.
 */
public class Audio468889 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener {

    /**
     * Registered on the LocalBroadcastManager in onStart and removed in onStop, so it runs only
     * while the screen is started. Its state cases update the same views that updateControls sets
     * up; a state change ends by redrawing the rows and starting a cache sync.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // This test comes before the action is dispatched, so every action, error included, is
            // dropped while the service plays some other playlist or is not connected. Controls
            // for another screen's playlist are therefore never touched here.
            if (!isPlayingPlaylist()) return;

            if ("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra(
                        "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.STATE");

                // Enum.valueOf throws on a null or unknown name, so the service must send the
                // exact name of a PlayerState constant.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // A new track is loading: the title comes from the service, the buttons show
                    // pause, any blinking ends and the position goes back to 0:00 before the first
                    // POSITION_CHANGED arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused leaves the time label blinking through blinkTimer; Preparing, Playing
                    // and Stopped all call stopBlinking, which makes the label visible again.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so the bar is looked up again here before
                        // it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // The title is blanked only when it is not the no-track text. For example,
                        // a status of "Track A" becomes "", while a status already equal to the
                        // no-track string stays as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows show per-track state, so the whole list is redrawn, and syncCache then
                // rewrites the PLAYING, STREAMING, PAUSED and STOPPED cache states to match the
                // new player state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                syncCache();

            } else if ("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // updateControls sets from getDuration. A missing extra reads as 0.
                    int position = intent.getIntExtra(
                            "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String title = intent.getStringExtra(
                        "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.NOW_PLAYING_TEXT");
                // An empty title shows the no-track text. While the service is Stopped, a title
                // arriving when the label shows anything but the no-track text is replaced by "",
                // so a stopped player does not show a leftover track name.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);

            } else if ("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the track title; a broadcast without a
                // message leaves the title unchanged.
                String errorText = intent.getStringExtra(
                        "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Matches the two result actions of SetRingtoneService, which setAsRingtone starts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles the results of Audio468889_PlaylistManager: LOADED and EXPANDED replace the
     * playlist, NOT_LOADED falls back to expanding from resources, and an expansion error stops
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.Audio468889.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out before the playlist field is replaced, because after that
                // isSameAs would compare against the new object. It is true when the service has
                // no playlist yet or still holds the one this screen showed.
                boolean matched = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The user's modes come from the shared preferences and are copied onto the new
                // playlist, so whatever modes the loaded file held are replaced.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // The manager hands the result over through a static slot, not through the
                // broadcast extras.
                Playlist newPlaylist = Audio468889_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Called after the field is reassigned, so inside syncServicePlaylist the
                    // `playlist` field and the argument are the same object.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the freshly loaded list back through the manager, with the current
                    // modes applied.
                    savePlaylist();

                    // Only when the service held this screen's list, or none, does it get the new
                    // object; another screen's playlist in the service is left in place.
                    if (matched) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                    updateControls();

                    // Mirrors the Paused case of AudioServiceReceiver, so a paused track keeps its
                    // blinking time after the list object is swapped.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.Audio468889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is rebuilt from the resource arrays.
                // This also turns the refresh spinner on.
                expandPlaylist();

            } else if ("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.Audio468889.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same steps as LOADED but without a save, because expandPlaylist already asks
                // the manager to save after expanding. The spinner is stopped even when no
                // playlist came back.
                boolean matched = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio468889_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (matched) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }
                stopRefreshProgress();

            } else if ("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.Audio468889.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.Audio468889.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only ERROR_EXPANDING changes anything here: it stops the spinner that
                // expandPlaylist started, so the spinner does not run on after a failed expansion.
                String statusName = intent.getStringExtra(
                        "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected void onStart() {
        // Binds the services, registers receivers and refreshes the controls, in that order, each
        // step guarded so that a repeated onStart does not double it.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending is set before bindService and stays set until onStop, so a second onStart,
        // or playTrack, does not bind again while the connection is still on its way.
        if (!playerBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent(
                    "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.audio.action.START",
                    null, this, AudioService.class);
            // The extra is passed as the literal 0.
            intent.putExtra("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service binds whenever it is not bound; cacheConnection sets cacheBound once
        // the service answers.
        if (!cacheBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // onStop sets each receiver field to null after unregistering, so every start registers
        // exactly one fresh instance.
        if (audioServiceReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter(
                    "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.broadcast.ERROR");

            // An intent matches a filter only if the filter lists every category the intent
            // carries, so DEFAULT is added for broadcasts that carry it.
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter(
                    "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.SetRingtoneService.ERROR");

            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, receiverFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter receiverFilter =
                    new IntentFilter(
                            "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.Audio468889.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.Audio468889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.Audio468889.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.Audio468889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.Audio468889.PlaylistManager.broadcast.ERROR");

            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, receiverFilter);
            }
        }

        // Broadcasts sent while the screen was stopped were not received, so the controls are
        // rebuilt from whatever the service reports now.
        updateControls();
    }

    @Override
    protected void onStop() {
        // Tears down in the reverse order of onStart: save, cancel the sync task, unbind both
        // services, unregister the receivers, then drop the cached views and stop the spinner.
        super.onStop();

        // A save is skipped while the manager is already saving or expanding, so this does not
        // start a second write over one in progress.
        if (playlistExpandable && !Audio468889_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) interrupts the background loop, which checks isCancelled for each item.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are cleared together so that the next onStart binds again.
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next call to setTrackTitle or updateControls looks
        // them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Rebuilds the control bar from the service. When the service is playing this playlist it
     * enables the seek bar, sets its maximum and position, the two time labels and possibly the
     * title, starts the one-second refresh and attaches the seek listener; otherwise it resets
     * everything to zero and the no-track title.
     */
    private void updateControls() {
        // Always looked up again, which also covers onStop having set the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlayingPlaylist()) {

                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status is
                    // stored, or the status is the no-track text. A title or error set by a
                    // broadcast is kept while the view stays cached.
                    if (trackTitleView == null ||
                            statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // getPosition and getDuration return -1 when there is nothing to report, and
                    // both labels then show 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the refresh loop; progressRunnable posts itself again every 1000 ms
                    // while the service keeps playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. Calls to setProgress from code
                // pass fromUser as false, so only a drag by the user seeks the player.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // The label follows the drag even if the service has since moved to
                            // another playlist, but only a seek on this playlist reaches the
                            // service.
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }


                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // updatePlayButtons also requires this playlist, so pause shows only when this
                // list is the one playing.
                updatePlayButtons(audioService.isPlaying());

            } else {

                // The service is not connected or is on another playlist: the bar is disabled and
                // every label shows the empty state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Redrawn so that no row keeps showing a playing state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    int titleId = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    private static boolean firstRun = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentResolver activityHelper = new AndromoActivity.ParentResolver();
    private int iconColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;

    /**
     * Set in onServiceConnected and cleared only in onDestroy. Unbinding in onStop changes only
     * playerBound and bindPending.
     */
    private AudioService audioService;

    private boolean playerBound = false;
    private boolean bindPending = false;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in each onPause.
     */
    private boolean retainingConfig;

    /**
     * Runs once binding completes. It stores the service, draws the controls, restarts the
     * blinking time for a paused track, then reconciles the two playlists and applies any pending
     * auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service behind a reference whose get() is read here, so
            // audioService may come back null; each use below is guarded.
            audioService = (AudioService) binder.service.get();
            playerBound = true;
            updateControls();

            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // An empty service takes this screen's list. A service already on an equivalent list
            // keeps its own object, and the screen and adapter switch to that object, so both work
            // with one current index and one state. A service on some other list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setFromStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playlistIndex = 0;
                    audioService.setFromStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoPlayTrack comes from the "AutoPlayTrack" intent extra. It is reset to -1
                // after the first connection whether or not it played, so a later reconnect does
                // not start it again. servicePlaylist is the value read before setPlaylist, so
                // mayAutoPlay judges the service as it was.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay(servicePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            playerBound = false;
        }
    };

    private AudioCacheService audioCacheService;

    private boolean cacheBound;

    /**
     * Once connected, the cache service is pointed at the shared "audio_cache.dat" file, this
     * screen's own cache file is merged into it, and a sync runs so the rows show the merged
     * states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio468889_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The listener belongs to the connected cache service, so it is dropped with it.
            cacheListener = null;
        }
    };

    /**
     * Brings the cache state of each playlist url in line with the files on disk and with the
     * player, on a background thread. `activity` must be set before execute, as syncCache does.
     * doInBackground returns a Boolean that tells onPostExecute whether any state was rewritten.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Plain field with no synchronisation; the background step reads the activity's playlist
         * and service references through it.
         */
        Audio468889 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // This flag gates every file-existence check below. When it is false, each kept or
                // downloaded entry is treated as if its file were missing.
                boolean keepCached = CachePrefs.isKeepCached();
                boolean autoDownload = CachePrefs.isAutoDownload();

                // With a player connected, the playback states are reconciled as well; without
                // one, the else branch checks only the downloaded files.
                if (activity.audioService != null) {

                    // Worked out once per run. If the service is on another list, every row is
                    // compared with AudioItem.empty(), so the current-row step at the end of the
                    // loop does not run for any row.
                    boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem playing = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        // Checked at the top of each pass, so a cancel from syncCache or onStop
                        // ends the loop within one item.
                        if (isCancelled()) break;

                        AudioItem audioItem = activity.playlist.get(i);
                        if (audioItem == null) continue;

                        String url = audioItem.url;
                        boolean isCurrent = audioItem.matches(playing);

                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(url);

                            // Kept items whose file cannot be confirmed are marked not downloaded.
                            // For example, keep set and keepCached false gives fileExists false,
                            // then setDownloaded(url, false) and changed becomes true.
                            if (item.keep) {
                                boolean fileExists = keepCached &&
                                        activity.audioCacheService != null &&
                                        item.fileName != null &&
                                        item.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(item.fileName)).exists();
                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }

                            } else {
                                // A DOWNLOADED item that is not kept is marked downloaded again
                                // when its file is found and reset to NONE otherwise; both
                                // outcomes count as a change.
                                if (item.state == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = keepCached &&
                                            activity.audioCacheService != null &&
                                            item.fileName != null &&
                                            item.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(item.fileName)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            CacheItem.CacheStatus state = item.state;

                            // With auto-download on, QUEUED items are sent to the download queue
                            // again, but only downloadable items that are not live streams.
                            if (autoDownload && state == CacheItem.CacheStatus.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(audioItem.url);
                                }
                            } else if (state == CacheItem.CacheStatus.PLAYING ||
                                    state == CacheItem.CacheStatus.STREAMING) {
                                // A row left in PLAYING or STREAMING that is not the service's
                                // current item becomes STOPPED, so at most the current row shows a
                                // live playback state.
                                if (!isPlayingPlaylist || !isCurrent) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // This runs for tracked and untracked urls alike. A playing service gives
                        // STREAMING or PLAYING, a paused one PAUSED, and any other state skips the
                        // row without counting a change.
                        if (isPlayingPlaylist && isCurrent) {
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
                            if (activity.audioService.isPlaying()) {
                                status =
                                        activity.audioService.isStreaming() ?
                                                CacheItem.CacheStatus.STREAMING :
                                                CacheItem.CacheStatus.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                status = CacheItem.CacheStatus.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setStatus(url, status);
                            changed = true;
                        }
                    }

                } else {
                    // No player is connected, so only the download state is checked; a kept item
                    // whose file is present is left as it is and does not count as a change.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) break;
                        AudioItem audioItem = activity.playlist.get(i);
                        if (audioItem == null) continue;

                        String url = audioItem.url;
                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(url);

                            if (item.keep) {
                                boolean fileExists = keepCached &&
                                        activity.audioCacheService != null &&
                                        item.fileName != null &&
                                        item.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(item.fileName)).exists();
                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    continue;
                                }
                            } else {
                                // Items neither kept nor DOWNLOADED are skipped here without
                                // counting a change.
                                if (item.state != CacheItem.CacheStatus.DOWNLOADED) continue;

                                boolean fileExists = keepCached &&
                                        activity.audioCacheService != null &&
                                        item.fileName != null &&
                                        item.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(item.fileName)).exists();

                                if (fileExists) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                }
                            }
                            // Each tracked row that reaches this point counts as a change.
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // Runs on the UI thread; the rows are redrawn only when the background step rewrote a
            // state.
            Boolean changed = (Boolean) obj;

            if (isCancelled()) return;

            if (changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private CacheSyncTask cacheTask;

    // ----------------------------------------------------------
    // A new sync replaces one still running, which would only redraw rows with older states.
    private void syncCache() {
        // The older task is only asked to stop; the new task starts at once and may overlap it
        // briefly.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * volatile makes a write from any thread visible to the UI thread. isNewUrl compares a live
     * stream's url with it, and a match makes onPrepareDialog use TrackInfoFallback instead of
     * fetching the url. It is saved across recreation.
     */
    volatile String lastBadUrl;

    /**
     * Filled by fillTrackInfo and read by onPrepareDialog for dialog 2. It is saved in
     * onSaveInstanceState and restored in onCreate, like the other track-info fields, so the
     * dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The scroll offset of the info dialog, saved while it shows and set back to 0 in
     * showTrackInfo for a new track.
     */
    int trackInfoScrollY;

    private AudioCacheListener cacheListener;

    private AudioServiceReceiver audioServiceReceiver;

    private final Handler handler = new Handler();

    /**
     * -1 means no request is pending. Between the permission prompts and their results these hold
     * the menu type (1 ringtone, 2 notification, 3 alarm) and the row it was chosen for.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The refresh menu item, or null before the menu exists or when the refresh action is removed.
     * showRefreshProgress and stopRefreshProgress act on it.
     */
    private MenuItem refreshItem;
    private boolean needRefreshAction;

    /**
     * Set when the spinner was asked for before the menu existed; onCreateOptionsMenu starts the
     * spinner once it has the item.
     */
    private boolean startProgressWhenReady;

    /**
     * These switches decide which context menu entries are added and whether onContextItemSelected
     * acts on them; shareAction decides whether share is a toolbar action or is removed.
     */
    private boolean ringtoneMenu = true;
    private boolean notificationMenu = true;
    private boolean alarmMenu = true;
    private boolean shareMenu = true;
    private boolean shareAction = true;

    /**
     * The Paused broadcast starts this timer and stopBlinking stops it. Each tick toggles the
     * current-time label: blinkVisible starts false, so the first tick hides the label and the
     * next shows it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Keeps the seek bar and label moving during playback by posting itself every 1000 ms while
     * the service reports playing. It stops once playback stops or after onStop sets seekBar to
     * null.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null && seekBar != null) {

                int position = audioService.getPosition();
                // -1 means the service has no position, and the label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * The display rotation read in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;

    // ----------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the screen, restores saved state, then decides where the playlist comes from
        // before the ads and colours are applied.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio468889_activity_title);

        // The control bar comes from a ViewStub. With NO_ID as the inflated id, the inflated root
        // keeps the id set in its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // Must exist, because it is used here without a null check; refreshList and several
        // handlers use it later.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (titleId == -1) {
            titleId = AppTitles.getDefaultTitleId(this);
        }

        boolean trackInfoPending = false;
        if (savedInstanceState != null) {

            // Track-info state is restored so that a dialog that was showing, or a fetch that was
            // under way, can continue. Either one sets trackInfoPending, which changes the max age
            // of the playlist load below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The stored title goes back into the view at once, before any service broadcast
            // arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        refreshPending = false;

        // With the manager idle, loadFromResources says whether the list must be expanded from
        // resources. If it must, a load of the saved file is requested and its result comes back
        // as a broadcast; if not, the list is built here from the resource arrays. With the
        // manager busy, the running load or expansion will broadcast its result.
        if (!Audio468889_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.loadFromResources(this,
                    R.array.Audio468889_track_types,
                    R.array.Audio468889_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 24 hours in milliseconds normally, and 0 when track info was
                // showing or pending.
                requestPlaylistLoad(
                        !showingTrackInfo && !trackInfoPending ? TWENTY_FOUR_HOURS_IN_MILLISECONDS : 0);
            } else {

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This key is built the same way in expandPlaylist; the two must stay the same.
                builder.key =
                        "Audio468889" + "/" +
                                "playlist_" + 897209 + "_" + 702461 + "_" + 468889;
                builder = builder.withResources(this,
                        R.array.Audio468889_track_files,
                        R.array.Audio468889_track_titles,
                        R.array.Audio468889_track_descriptions,
                        R.array.Audio468889_track_types);

                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();

                // The class name becomes the playlist id, which the download-and-play intent sends
                // as PLAYLIST_ID.
                builder.playlistId = this.getClass().getName();
                playlist = builder.build();

                refreshList();
            }

        } else {

            // After a recreation the restored flags are kept; only a fresh start works them out
            // again.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.loadFromResources(this,
                        R.array.Audio468889_track_types,
                        R.array.Audio468889_track_files);
            }

            // A running expansion shows the spinner; showRefreshProgress only stores the request
            // if the menu is not built yet.
            if (Audio468889_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the icon colour from the toolbar theme.
        applyThemeColors(-1);
    }

    // ----------------------------------------------------------
    @Override
    public void onDelayedAdLoad() {
        // The same ad loading as in onCreate, run again when the base class asks for a delayed
        // load.
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);
    }

    // ----------------------------------------------------------
    @Override
    protected void onDestroy() {

        // Cancels any running track-info fetch so its callback no longer has a dialog to update.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    // ----------------------------------------------------------
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio468889_activity_title);
    }

    // ----------------------------------------------------------
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // ----------------------------------------------------------
    @Override
    protected boolean isDetailActivity() {
        return false; // is top-level
    }

    // ----------------------------------------------------------
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // ----------------------------------------------------------
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // ----------------------------------------------------------
    @Override
    protected boolean isParentReachable() {
        // Asks the shared resolver whether the parent screen can be reached, passing the literal
        // "material".
        return activityHelper.isReachable(this, "material");
    }

    // ----------------------------------------------------------
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // ----------------------------------------------------------
    @Override
    protected void onUserLeaveHint() {
    }

    // ----------------------------------------------------------
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // ----------------------------------------------------------
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryStatusColor) {
        // -1 means the swatch has no primary colour, and the controls keep their background.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // May pass -1 as well, which falls back to the toolbar theme colour.
        applyThemeColors(primaryStatusColor);
    }

    // ----------------------------------------------------------
    // -1 means: take the icon color from the toolbar theme
    private void applyThemeColors(int primaryStatusColor) {

        if (primaryStatusColor == -1) {
            int toolbar_resId = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
            if (toolbar_resId != 0) {
                iconColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.resolveTheme(this, toolbar_resId));
            }
        } else {
            iconColor = primaryStatusColor;
        }

        // indicatorColor starts as the icon colour and is tinted by the toolbar theme when one
        // resolves. The shuffle and repeat indicators use it for the off state and iconColor for
        // the on state, as updateShuffleIcon and updateRepeatIcon do.
        indicatorColor = iconColor;

        int toolbar_resId = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
        if (toolbar_resId != 0) {
            indicatorColor = ThemeUtils.tint(
                    ThemeUtils.resolveTheme(this, toolbar_resId), iconColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(iconColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(iconColor);
        }
    }

    // ----------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The share item becomes a toolbar action or is removed, and the refresh item is kept only
        // when needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            // A spinner asked for before the menu existed is started now that the refresh item is
            // known.
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // ----------------------------------------------------------
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Runs each time the menu opens, so the checked entry always follows the stored modes,
        // including changes made with the indicator buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem mode_item = shuffleMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (mode_item != null) {
                    mode_item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem mode_item = repeatMenu.findItem(itemId);
                if (mode_item != null) {
                    mode_item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // ----------------------------------------------------------
    private String statusText;
    private boolean playlistExpandable;
    private boolean refreshPending;
    private int autoPlayTrack = -1;
    private int toolbarColor;

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * activity's own preferences that savePosition and refreshList use for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioActivity", MODE_PRIVATE);
    }

    // ----------------------------------------------------------
    private Playlist.ShuffleMode getShuffleMode() {
        // The stored name wins; valueOf throws if it is not a ShuffleMode constant. The playlist,
        // then the service, then SEQUENTIAL are used only when no preferences object is returned.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // ----------------------------------------------------------
    private Playlist.RepeatMode getRepeatMode() {
        // The same order as getShuffleMode: the stored REPEAT_MODE name first, with OFF as the
        // default name.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    // ----------------------------------------------------------
    private boolean isPlayingPlaylist() {
        // True only when the player is connected, a playlist exists and the service holds this
        // playlist. Most controls act on the service only when this holds.
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    // ----------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // A case that sets handled to false also passes the item to the base class.
        boolean handled = true;

        switch (item.getItemId()) {

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;

            case R.id.goto_current_track:
                // -1 is used when the service is on another list or has no current track, and
                // shows a toast instead of scrolling.
                int currentTrack = isPlayingPlaylist() ? audioService.getPlaylist().currentIndex() : -1;
                if (currentTrack != -1 && layoutManager != null) {
                    layoutManager.scrollToPosition(currentTrack);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.share:

                // The shared text is built in three steps: the now-playing title, plus the url
                // when the item allows it; if there is no track, the list's current item through
                // describeItem; and if that is still empty, the default app title.
                String shareString = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUrl()) {
                        // A single space separates the title and the url; with no title the url
                        // stands alone.
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += audioItem.url;
                    }

                } else if (playlist != null && playlist.currentIndex() != -1) {
                    shareString = describeItem(playlist.current());
                }

                if (shareString.length() == 0) {
                    shareString =
                            getString(R.string.listening_to,
                                    AppTitles.getDefaultTitle(this, titleId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(intent);
                break;

            case R.id.shuffle_mode_off:
                // The mode is stored without a toast, and handled stays false so the base class
                // also gets the item.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Without a playlist nothing is stored and the item goes to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved first, so refreshList can restore it when the
                // expanded list arrives.
                savePosition();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    // ----------------------------------------------------------
    @Override
    public void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {

        // An invalid row gets no menu entries at all. A valid row with no item still gets a header
        // and the ringtone, sound and share entries.
        if (playlist != null && playlist.isValid(position)) {

            AudioItem audioItem = playlist.get(position);

            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);

                // The group ids are the action codes that `onContextItemSelected` switches on: 1
                // ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11 download and play,
                // 12 queue download, 13 cancel download, 14 play, 15 resume, 16 pause, 17 stop,
                // 18 reset position, 19 delete download. The item id carries the row position.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);

                // Each item is offered when its action would do something for this row.
                boolean onThisRow = audioService != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isEnabled(position);
                // For example, with this list playing, onThisRow is true and the service is not
                // stopped, so Play is left out and Pause and Stop are added. With the service on
                // another list, only Play and Reset are offered from the playback group.
                if (audioService != null && (!onThisRow || audioService.isStopped())) {
                    contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
                }
                if (onThisRow && audioService.isPaused()) {
                    contextMenu.add(15, position, 0, R.string.audio_context_menu_resume);
                }
                if (onThisRow && audioService.isPlaying()) {
                    contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (onThisRow && !audioService.isStopped()) {
                    contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                if (audioService != null && (onThisRow || audioCacheService != null)) {
                    contextMenu.add(18, position, 0, R.string.audio_context_menu_reset_position);
                }
                // getCacheItem is read for the row's url whenever the cache service is bound;
                // without it the row counts as NONE and not in cache.
                boolean inCache = audioCacheService != null
                        && audioCacheService.isInCache(audioItem.url);
                CacheItem.CacheStatus cacheStatus = audioCacheService != null ?
                        audioCacheService.getCacheItem(audioItem.url).state :
                        CacheItem.CacheStatus.NONE;
                // QUEUED and DOWNLOADING both count as downloading, which swaps the two download
                // entries for Cancel.
                boolean downloading = cacheStatus == CacheItem.CacheStatus.QUEUED
                        || cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()
                        && !inCache && !downloading) {
                    contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, position, 0, R.string.audio_context_menu_queue_download);
                }
                if (downloading) {
                    contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                if (inCache) {
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }

            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone; see hasPhone.
            if (ringtoneMenu && hasPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenu) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenu) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenu) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // ----------------------------------------------------------
    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        // The item id is the row position given by onCreateItemContextMenu; -1 goes to the base
        // class.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        Intent intent;

        switch (group) {

            // Write-settings access is checked first. requestWriteSettings asks for it and
            // continues through onActivityResult; setRingtoneWithPermission then checks storage
            // access.
            case 1:
                if (ringtoneMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                    return true;
                }
                // A break ends at the final return true, not at the base class.
                break;

            case 2:
                if (notificationMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                    return true;
                }
                break;

            case 4:
                if (shareMenu) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(index);
                        if (audioItem != null) {

                            // An item that describes to nothing still shares the default app
                            // title.
                            String shareString = describeItem(audioItem);
                            if (shareString.length() == 0) {
                                shareString =
                                        getString(R.string.listening_to,
                                                AppTitles.getDefaultTitle(this, titleId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareString);

                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Only records the item. showDialog(3) shows the progress dialog, and its
                        // onPrepareDialog starts the loader.
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                return true;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(index);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // The play request is wrapped in a PendingIntent that the cache service
                        // fires when the download completes. Each PendingIntent gets its own code
                        // from RequestCodes.next().
                        int nextRequestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent svcIntent = new Intent(
                                "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.audio.action.PLAY",
                                null, this, AudioService.class);
                        svcIntent.putExtra("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.TRACK_INDEX",
                                index);
                        svcIntent.putExtra("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.PLAYER_TYPE",
                                0);
                        if (playlist != null) {
                            svcIntent.putExtra("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.PLAYLIST_ID",
                                    playlist.playlistId);
                        }
                        svcIntent.putExtra("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio468889_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            svcIntent.putExtra("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.TITLE",
                                    title);
                        }
                        // A pending load intent travels with it, so the playback side can have the
                        // manager load this screen's saved list.
                        Intent loadIntent = Audio468889_PlaylistManager.createLoadIntent(this,
                                "Audio468889_playlist.json");
                        svcIntent.putExtra("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, nextRequestCode,
                                svcIntent, 0);

                        if (playIntent != null) {
                            // When bound, the cache service is called directly. Otherwise the
                            // download is started by intent with the url, the autoplay flag and
                            // the play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url,
                                        false, true, playIntent);
                            } else {
                                Intent dlIntent = new Intent(
                                        "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.FROM_URI",
                                        audioItem.url);
                                dlIntent.putExtra("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.AUTOPLAY",
                                        true);
                                dlIntent.putExtra("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(dlIntent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(index);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.url);
                        } else {
                            // The same queueing as the bound path, sent as a DOWNLOAD intent with
                            // autoplay off.
                            Intent dlIntent = new Intent(
                                    "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.FROM_URI",
                                    audioItem.url);
                            dlIntent.putExtra("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.AUTOPLAY",
                                    false);
                            startService(dlIntent);
                        }
                    }
                }
                return true;

            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.get(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                return true;

            // Play and resume both go through playTrack, which hands this list to the service.
            case 14:
            case 15:
                playTrack(index);

                eventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause and stop reach the service only when it holds this list and the row is
                // enabled.
                if (audioService != null && playlist != null &&
                        (playlist.isSameAs(audioService.getPlaylist()) && playlist.isEnabled(index))) {
                    audioService.playlistIndex = 0;
                    audioService.setFromStart(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                return true;

            case 17:
                if (audioService != null && playlist != null &&
                        (playlist.isSameAs(audioService.getPlaylist()) && playlist.isEnabled(index))) {
                    audioService.playlistIndex = 0;
                    audioService.setFromStart(false);
                    startService(
                            new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                }
                return true;

            // When this list is playing, the player seeks to 0 and the stored position is cleared;
            // otherwise only the cache service's stored position for the url is cleared. The rows
            // are redrawn only when one of these ran.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean playingThis =
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isEnabled(index);
                    boolean setProgress = false;
                    if (playingThis) {
                        audioService.playlistIndex = 0;
                        audioService.setFromStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String url = playlist.urlAt(index);
                            audioCacheService.setPlaybackPosition(url, 0);
                        }
                        setProgress = true;
                    } else if (audioCacheService != null) {
                        String url = playlist.urlAt(index);
                        audioCacheService.setPlaybackPosition(url, 0);
                        setProgress = true;
                    }
                    if (setProgress) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 19:
                // When bound, the file is deleted directly; otherwise a DELETE intent goes to the
                // cache service.
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownloadedFile(audioItem.url);
                        } else {
                            Intent delIntent = new Intent(
                                    "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            delIntent.putExtra("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.FROM_URI",
                                    audioItem.url);
                            startService(delIntent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    // ----------------------------------------------------------
    @Override
    public void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;

        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    // ----------------------------------------------------------
    private void playTrack(int position) {
        // Moves the list's current index, hands the list to the service and sends PLAY with the
        // row's index. The adapter must have an item at that position and the service reference
        // must be set.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            audioService.setFromStart(false);

            Intent svcIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            svcIntent.putExtra("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.TRACK_INDEX",
                    position);
            startService(svcIntent);

            // Clearing the cached view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // When not bound, the play intent doubles as the bind intent and the method returns
            // early; onServiceConnected then calls updateControls.
            if (!playerBound) {
                bindPending = true;
                bindService(svcIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateControls();
        }
    }

    // ----------------------------------------------------------
    private static String eventName() {
        // Returns "audio_event": "Audio".toLowerCase() gives "audio", then "_event" is appended.
        return "Audio".toLowerCase() + "_" + "event";
    }

    // ----------------------------------------------------------
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // ----------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each key written here is read back in onCreate under the same name.
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog shows; otherwise the stored
        // trackInfoScrollY is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // ----------------------------------------------------------
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // ----------------------------------------------------------
    private static final long TWENTY_FOUR_HOURS_IN_MILLISECONDS = 24 * 60 * 60 * 1000;

    // ----------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
    }

    // ----------------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so refreshList can scroll back to it.
        savePosition();

        retainingConfig = false;
    }

    // ----------------------------------------------------------
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists go back to the manager: if the last status was EXPANDED the list
        // is expanded again, and if it was SAVED it is loaded with a 24-hour max age.
        if (playlistExpandable) {

            AdLoader.refresh();

            PlaylistStatus status = Audio468889_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(TWENTY_FOUR_HOURS_IN_MILLISECONDS);
            }
        }
    }

    // ----------------------------------------------------------
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept across a configuration change; onPause sets the
        // flag back to false.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    // ----------------------------------------------------------
    private void savePosition() {

        if (layoutManager != null) {
            // For example, with rows 3 to 9 fully visible, 3 is stored.
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, so the top of the list is stored instead.
            if (itemIndex == RecyclerView.NO_POSITION) itemIndex = 0;

            // These are the activity's own preferences, not the named file from getPrefs. commit()
            // writes synchronously before returning.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // ----------------------------------------------------------
    private void refreshList() {
        // Creates the adapter the first time, with this activity as item and context listener, and
        // later only swaps its playlist. It then scrolls to the saved row and applies any pending
        // auto-play.
        if (recycler == null) return;

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio468889));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both the list and the player; otherwise onServiceConnected applies it
        // when the player connects.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            // autoPlayTrack is consumed even when mayAutoPlay refuses, so it is tried only once.
            if (mayAutoPlay(audioService.getPlaylist())) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (refreshPending) {
            if (mayAutoPlay(audioService.getPlaylist())) {
                playTrack(0);
            }
        } else {
            return;
        }

        // Reached only after an auto-play attempt, so the early return above leaves refreshPending
        // as it was.
        refreshPending = false;
    }

    // ----------------------------------------------------------
    // Auto-play never interrupts playback. It plays only if the player is stopped, or paused on a
    // playlist other than this one.
    private boolean mayAutoPlay(Playlist servicePlaylist) {
        return audioService.isStopped()
                || (audioService.isPaused() && !playlist.isSameAs(servicePlaylist));
    }

    // ----------------------------------------------------------
    // Hands the loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers set the `playlist` field to newPlaylist first, so the equivalence test compares
        // the service's list with the new one. An equivalent list needs no index mapping. A
        // service on a different list returns before the handover. Otherwise the service's current
        // item is looked up in the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkConsistency();
                if (!current.isEquivalentTo(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when the new list has the same item there.
                    // Otherwise the item is searched by identity, then by url. For example, an
                    // item at 4 in the old list that sits at 6 in the new one gives 6; a url found
                    // nowhere gives -1, and the index is left alone.
                    int index = current.currentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.get(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValid(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the player's state before the service receives it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playlistIndex = 0;
        }
    }

    // ----------------------------------------------------------
    private void requestPlaylistLoad(long maxAge) {
        // The manager loads the saved file if it is younger than maxAge milliseconds; its result
        // arrives in PlaylistManagerReceiver.
        Intent svcIntent = new Intent(
                "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.Audio468889.PlaylistManager.action.LOAD",
                null, this, Audio468889_PlaylistManager.class);
        svcIntent.putExtra("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.PlaylistManager.extra.FILENAME",
                "Audio468889_playlist.json");
        svcIntent.putExtra("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(svcIntent);
    }

    // ----------------------------------------------------------
    private void savePlaylist() {
        Intent svcIntent = new Intent(
                "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.Audio468889.PlaylistManager.action.SAVE",
                null, this, Audio468889_PlaylistManager.class);
        svcIntent.putExtra("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.PlaylistManager.extra.FILENAME",
                "Audio468889_playlist.json");
        // The static slot must be set before the service starts, because the manager takes the
        // list to save from it.
        Audio468889_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svcIntent);
    }

    // ----------------------------------------------------------
    private void expandPlaylist() {
        // Hands the manager an empty list with this screen's key, modes and id through the static
        // slot, plus the resource ids it is to fill it from. SAVE_AFTER_EXPANDING makes it save
        // the result. The spinner runs until EXPANDED or an expansion error arrives.
        Context appContext = getApplicationContext();
        Intent svcIntent = new Intent(
                "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.Audio468889.PlaylistManager.action.EXPAND",
                null, appContext, Audio468889_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key =
                "Audio468889" + "/" +
                        "playlist_" + 897209 + "_" + 702461 + "_" + 468889;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = this.getClass().getName();
        Audio468889_PlaylistManager.setCurrentPlaylist(builder.build());
        svcIntent.putExtra("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio468889_track_files);
        svcIntent.putExtra("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio468889_track_titles);
        svcIntent.putExtra("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio468889_track_descriptions);
        svcIntent.putExtra("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio468889_track_types);
        svcIntent.putExtra("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.PlaylistManager.extra.FILENAME",
                "Audio468889_playlist.json");
        svcIntent.putExtra("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(svcIntent);
        showRefreshProgress();
    }

    // ----------------------------------------------------------
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;

    /**
     * Each label setter looks its view up once and then reuses it; a layout without the view makes
     * the call do nothing.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView =
                    (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // ----------------------------------------------------------
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // ----------------------------------------------------------
    private void setTrackTitle(String text) {
        // Stored even when the view is absent, because onSaveInstanceState and the title checks in
        // the receivers read statusText.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // ----------------------------------------------------------
    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused by showDialog; onPrepareDialog fills
        // them each time. Id 2 is the track-info dialog and id 3 the progress dialog shown while
        // info loads.
        switch (id) {
            case 2:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // OK and cancel both clear showingTrackInfo, so it is not saved as
                                // still showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the loader and removes the dialog, so the next
                        // showDialog(3) builds a new one and starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    // ----------------------------------------------------------
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section's heading, divider and text are shown only when its text is non-empty and
        // are otherwise set to GONE.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleView =
                        (TextView) trackInfoView.findViewById(
                                R.id.title_text);
                if (titleView != null) {
                    // A missing or empty title shows the no-title text.
                    titleView.setText(trackInfoTitle != null &&
                            trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View artistHeader =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistView =
                        (TextView) trackInfoView.findViewById(
                                R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeader =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                        trackInfoView.findViewById(R.id.album_line);
                TextView albumView =
                        (TextView) trackInfoView.findViewById(
                                R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeader =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                        trackInfoView.findViewById(R.id.year_line);
                TextView yearView =
                        (TextView) trackInfoView.findViewById(
                                R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeader =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView =
                        (TextView) trackInfoView.findViewById(
                                R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View desHeader =
                        trackInfoView.findViewById(R.id.description_heading);
                View desLine =
                        trackInfoView.findViewById(R.id.description_line);
                TextView desTextView =
                        (TextView) trackInfoView.findViewById(
                                R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (desHeader != null) {
                        desHeader.setVisibility(View.VISIBLE);
                    }
                    if (desLine != null) {
                        desLine.setVisibility(View.VISIBLE);
                    }
                    if (desTextView != null) {
                        desTextView.setText(trackInfoDescription);
                        desTextView.setVisibility(View.VISIBLE);

                        // Posting defers the scroll until the text just set has been laid out, so
                        // the saved offset applies to the full content.
                        final ScrollView scroll =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (desHeader != null) {
                        desHeader.setVisibility(View.GONE);
                    }
                    if (desLine != null) {
                        desLine.setVisibility(View.GONE);
                    }
                    if (desTextView != null) {
                        desTextView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == 3) {
            // A live stream is fetched from its url unless that url matches lastBadUrl, in which
            // case the fallback runs. Other tracks are read from an asset or a file by the tag
            // loaders. Each path records the running task in trackInfoTask so the progress dialog
            // can cancel it.
            final AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {

                    if (isNewUrl(audioItem.url)) {
                        gettingTrackInfo = audioItem;
                        UrlTrackInfoLoader loader =
                                new UrlTrackInfoLoader(new StreamInfoCallback(this, audioItem));

                        trackInfoTask = loader;
                        loader.execute(audioItem.url);

                    } else {

                        handler.post(new TrackInfoFallback(this, audioItem));
                    }

                } else {
                    gettingTrackInfo = audioItem;
                    IAudioTrackInfoLoader infoLoader = new IAudioTrackInfoLoader() {
                        @Override
                        public void onInfoLoaded(AudioTrackInfo info, String html) {

                            // Compared by identity with AudioTrackInfo.empty(); a null or empty
                            // result clears the task and posts a failure.
                            if (info != null && info != AudioTrackInfo.empty()) {

                                new TrackTagsCallback(Audio468889.this, audioItem).onInfoLoaded(info, html);

                            } else {

                                trackInfoTask = null;
                                gettingTrackInfo = null;

                                if (handler != null) {
                                    handler.post(new TrackInfoFailure(Audio468889.this));
                                }
                            }
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetTrackInfoLoader assetLoader = new AssetTrackInfoLoader(infoLoader);
                        trackInfoTask = assetLoader;
                        try {

                            // Assets in a folder are opened under "folder/url". For example,
                            // folder "audio" and url "a.mp3" give "audio/a.mp3".
                            String key = audioItem.url;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                key = folder + "/" + key;
                            }

                            // openFd throws IOException when the asset cannot be opened, and that
                            // goes to the failure path below.
                            assetLoader.execute(getAssets().openFd(key));

                        } catch (IOException missingAsset) {
                            missingAsset.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null) {
                                handler.post(new TrackInfoFailure(Audio468889.this));
                            }
                        }
                    } else {
                        FileTrackInfoLoader fileLoader = new FileTrackInfoLoader(infoLoader);
                        trackInfoTask = fileLoader;
                        fileLoader.execute(audioItem.url);
                    }
                }

            } else {
                // With no item recorded, there is nothing to load and a failure is posted.
                if (handler != null) {
                    handler.post(new TrackInfoFailure(Audio468889.this));
                }
            }
        }
    }

    // ----------------------------------------------------------
    boolean showingTrackInfo;

    AudioItem gettingTrackInfo;

    TrackInfoTask trackInfoTask;

    // ----------------------------------------------------------
    private boolean isNewUrl(String url) {
        // A null url never counts as new.
        return url != null && !url.equals(lastBadUrl);
    }

    // ----------------------------------------------------------
    void showTrackInfo(final AudioItem audioItem, final AudioTrackInfo info) {

        // The fetch is marked done at once. The dialog swap is posted to the handler, which this
        // activity created on the main thread, so it runs there: the progress dialog goes, the
        // fields are filled, the scroll resets to the top and dialog 2 shows.
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    fillTrackInfo(audioItem, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    // ----------------------------------------------------------
    // Title and description come from the item; stream details only from non-empty info
    private void fillTrackInfo(AudioItem audioItem, AudioTrackInfo info) {
        String shoutcast;
        // With stream info, the stream name follows the item title after a blank line, and the
        // listener section lists status, current and total listeners, peak, maximum and bit rate,
        // one per line. A non-zero status reads as online. Without info only the item's title and
        // description appear.
        if (info != null && info != AudioTrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getName().length() > 0 ?
                    audioItem.title + lineSeparator + lineSeparator + info.getName() :
                    audioItem.title;
            shoutcast = getString(info.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                    info.currentListeners,
                    info.totalListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners,
                    info.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners,
                    info.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate,
                    info.bitRate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Set to empty so onPrepareDialog hides the artist, album and year sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    // ----------------------------------------------------------
    private boolean hasPhone() {
        // A missing telephony manager counts as having a phone; otherwise PHONE_TYPE_NONE means no
        // phone.
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            hasPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    // ----------------------------------------------------------
    private String describeItem(AudioItem audioItem) {

        // Builds "title (album, artist, year)" with only the parts present, adds the url when the
        // item allows it, and wraps the result in the listening_to text. For example, title T with
        // artist A and year Y gives "T (A, Y)". An item without a title uses its url; with neither
        // the result is "" and callers use the app title.
        String shareString = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) title += ", " + artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (audioItem.shouldShareUrl()) {
                    if (title.length() > 0) title += " ";
                    title += audioItem.url;
                }
                shareString = title;

            } else if (audioItem.url != null && audioItem.url.length() > 0) {
                shareString = audioItem.url;
            }
        }
        if (shareString.length() > 0) shareString = getString(R.string.listening_to, shareString);
        return shareString;
    }

    // ----------------------------------------------------------
    private void requestWriteSettings(int type, int index) {

        // The request is stored before the dialog shows; OK opens the system write-settings screen
        // with request code 50, and onActivityResult continues from there. Cancel or dismiss
        // clears the request.
        this.pendingRequestCode = type;
        this.pendingTrackIndex = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent request = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package: URI opens the settings page for this app's own
                                // package.
                                request.setData(Uri.parse(
                                        "package:com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju"));
                                startActivityForResult(request, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // ----------------------------------------------------------
    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) write-settings access is fixed at install, so true is
        // returned without asking.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    // ----------------------------------------------------------
    private void showRefreshProgress() {
        // Without a refresh item yet, the request is kept in startProgressWhenReady and replayed
        // by onCreateOptionsMenu.
        startProgressWhenReady = refreshItem == null;
        if (refreshItem != null) {
            android.support.v4.view.g.b(refreshItem);
        }
    }

    // ----------------------------------------------------------
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.g.a(refreshItem);
        }
        // Cleared so that a later onCreateOptionsMenu does not start the spinner again.
        startProgressWhenReady = false;
    }

    // ----------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // Access is checked again rather than trusting resultCode. If it was granted, the
                // stored request goes on to the storage check; if not, it is dropped.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // ----------------------------------------------------------
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener gets both buttons and tells them apart by `which`.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // ----------------------------------------------------------
    private void setRingtoneWithPermission(int type, int index) {
        // Storage access comes next. When granted, the sound is set at once and the request
        // cleared. When not, the system prompt is used, with the menu type 1, 2 or 3 as its
        // request code so onRequestPermissionsResult can map the answer back; a rationale dialog
        // comes first when the platform asks for one.
        this.pendingRequestCode = type;
        this.pendingTrackIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio468889.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

        } else {

            switch (type) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    // Menu type 3 maps to the alarm sound type. See `setAsRingtone`.
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // ----------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request code is the menu type, and the row comes from pendingTrackIndex. An empty
        // result array, as when the prompt is interrupted, sets nothing. The stored request is
        // cleared in every case.
        switch (requestCode) {

            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // ----------------------------------------------------------
    // type: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
    private void setAsRingtone(int index, int type) {

        // Refuses unless external storage is mounted, the row holds an item, the item is not a
        // live stream and, for the ringtone type, the device has a phone. It then hands the item,
        // the list's folder and the type to SetRingtoneService.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = playlist.isValid(index) ? playlist.get(index) : null;
            if (audioItem != null) {
                if (!audioItem.type.isLiveStream()) {
                    if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent svcIntent = new Intent(this, SetRingtoneService.class);
                        svcIntent.putExtra("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        svcIntent.putExtra("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        svcIntent.putExtra("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(svcIntent);

                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    ringtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    // ----------------------------------------------------------
    private String ringtoneTypeName(int type) {
        // Any type other than the three RingtoneManager types throws IllegalArgumentException.
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    // ----------------------------------------------------------
    @Override
    public void onClick(View v) {
        // Play takes over the service with this list at its current index (0 without a list).
        // Pause and stop go straight to the service. Prev and next use the service only while it
        // plays this list; otherwise they just move the list's current index and redraw the rows.
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {

                // Unlike prev and next, play does not require the service to be on this list; it
                // replaces whatever list the service holds.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;

                    Intent svcIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    svcIntent.putExtra("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.TRACK_INDEX",
                            playlist != null ? playlist.currentIndex() : 0);
                    svcIntent.putExtra("com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.PLAYER_TYPE",
                            0);
                    startService(svcIntent);

                    eventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {

                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }

            } else if (id == R.id.stop) {

                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }

            } else if (id == R.id.prev) {

                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {

                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {

                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF → ONE_TRACK →
                // ALL_TRACKS → OFF, each step with its own toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {

                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // ----------------------------------------------------------
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        // Switching to SHUFFLE reorders this list. The service's list is reordered only when it
        // does not match this one, so a matching list is not shuffled twice. The mode is then
        // stored and the icon updated.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = !svcPlaylist.matches(playlist);
                }
                if (shuffle) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // ----------------------------------------------------------
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        // The service gets the mode through its setter and the local list through its field; both
        // are set so that either side plays by it next.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick successive messages replace each other's text instead
            // of queueing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // ----------------------------------------------------------
    private void updatePlayButtons(boolean isPlaying) {

        // Pause shows only when the player is playing this list; for example isPlaying true while
        // the service plays another list still shows Play. Exactly one of the two buttons is
        // visible.
        boolean playing = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton =
                    (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // ----------------------------------------------------------
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SEQUENTIAL is drawn in the dimmer indicatorColor and SHUFFLE in iconColor, so the on
            // state stands out.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    // ----------------------------------------------------------
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF uses the plain repeat icon in indicatorColor, ALL_TRACKS the same icon in
            // iconColor, and ONE_TRACK the repeat-one icon in iconColor.
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // ----------------------------------------------------------
    private void stopBlinking() {
        // Does nothing until currentTimeView has been looked up, and leaves the label visible when
        // it stops the timer.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
