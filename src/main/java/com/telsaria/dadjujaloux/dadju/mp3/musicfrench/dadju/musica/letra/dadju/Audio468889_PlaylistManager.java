/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and cancels them from onStartCommand on the main thread. onHandleIntent picks a branch by
 * action, calls loadPlaylist or savePlaylist or expands inline, records each stage through
 * setStatus, and reports results by local broadcast. The status lives both in a volatile field and
 * in a private SharedPreferences file, so static helpers such as readStatus and
 * isLoadingOrExpanding can query it from any ContextWrapper without the service. The static
 * currentPlaylist is shared state: a successful load or expansion replaces it, and save requests
 * read it.
 */
package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio468889_PlaylistManager extends IntentService {
    /**
     * Every action string starts with this prefix, and getActionPrefix returns it to other
     * classes.
     */
    private static final String ACTION_PREFIX =
            "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.Audio468889.PlaylistManager.";
    // Name of the preferences file holding the status.
    private static final String PREFERENCES_NAME =
            "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.Audio468889.PlaylistManager";
    /**
     * Key under which setStatus stores the status as its enum name and from which readStatus reads
     * it back.
     */
    private static final String STATUS_KEY = "STATUS";
    // Actions
    // Load a playlist from a file.  Can only load one at a time.
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    // Save the playlist to a file.  Can only save one at a time.
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    // Expand the current playlist from track resource arrays.
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    // Cancel the data load or save.
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    // Parameters
    private static final String EXTRA_PREFIX =
            "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.PlaylistManager.extra.";
    /**
     * Carries the status enum name on error and not-loaded broadcasts, so receivers can tell, for
     * example, NOT_FOUND from STALE.
     */
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    /**
     * Read by the load action; 0 or a negative value turns off the age check in loadPlaylist, and
     * a missing extra becomes one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * This and the next three extras name string array resources for the expander; each is read
     * with a default of 0, which names no resource, so an expand request needs all four.
     */
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the expand intent also has a non-empty filename, as worked out in
     * onHandleIntent.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Broadcasts...
    private static final String BROADCAST_PREFIX =
            "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.Audio468889.PlaylistManager.broadcast.";
    // A playlist was loaded from a file.
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /**
     * Sent when loadPlaylist returns null and the load was not cancelled; its status extra gives
     * the reason.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    // A playlist was expanded.
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Sent by broadcastError for failed or cancelled load, save and expand requests.
     */
    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    // The current playlist.
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    private volatile boolean cancelled = false;
    /**
     * Local broadcasts reach only receivers inside this app; set in onCreate and used by every
     * method that broadcasts.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster = null;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and onDestroy read
     * this copy, not the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name given to IntentService labels its worker thread.
     */
    public Audio468889_PlaylistManager() {
        super("Audio468889_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load the given file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes the intent start this service, and the action selects the
        // load branch of onHandleIntent.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio468889_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of zero means the file is loaded whatever its age.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null when the load is cancelled, fails, finds no file, hits an I/O error or finds
     * the data too old. In every case except cancel, the status records which one.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist playlist = null;
        // A new PlaylistFile is made for each load and kept in the field, so onStartCommand or
        // onDestroy can mark it cancelled while the load runs.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
            try {
                // The time is taken before the file is read, so the age is measured from when this
                // load began.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // Give up if the load was cancelled or failed.
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    // A cancelled load leaves the status unchanged here; onHandleIntent then sets
                    // CANCELLED_LOADING.
                    if (playlistFile.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long age = now - playlistFile.timestamp;
                // A max age of 0 or less accepts any timestamp; otherwise the age must lie between
                // 0 and the max. Example: max 86,400,000 ms and a file saved two hours ago gives
                // age 7,200,000, so the playlist is FRESH; a timestamp later than now gives a
                // negative age and STALE.
                if (maxAgeInMillis <= 0 || (age >= 0 && age <= maxAgeInMillis)) {
                    playlist = playlistFile.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent makes it current
                    // and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // Set the status to stale if this playlist isn't fresh.
                    setStatus(PlaylistStatus.STALE);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file gets its own status rather than ERROR_LOADING, so receivers of
                // PLAYLIST_NOT_LOADED can tell the two apart.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Get the stored status of the playlist manager.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                cw.getSharedPreferences(PREFERENCES_NAME,
                        Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            // The stored string must be a PlaylistStatus name, as setStatus writes it;
            // Enum.valueOf throws IllegalArgumentException for any other string.
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Set the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the shared playlist that later save and expand requests work on.
        Audio468889_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist under filename and reports by broadcast: PLAYLIST_SAVED with the
     * filename on success, or an error broadcast with ERROR_SAVING when the playlist or filename
     * is missing or the write throws IOException.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        // Is there a playlist in place?
        if (currentPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Indicate we're trying to save the playlist.
        setStatus(PlaylistStatus.SAVING);
        // The file object is kept in the field as for loads; because the status is already SAVING,
        // onDestroy leaves this save to finish.
        playlistFile = new Playlist.PlaylistFile(currentPlaylist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, filename);
            // Indicate we've completed saving the playlist.
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            // Broadcast a message that the playlist file has been saved.
            broadcaster.sendBroadcast(broadcast);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            // Fall through to report the error.
        }
        // A failure has occurred on this access.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first so broadcasts built right after read the new value. commit writes
     * synchronously, so another component calling readStatus sees the new status before any
     * broadcast that follows.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences =
                getSharedPreferences(
                        PREFERENCES_NAME,
                        Context.MODE_PRIVATE
                );
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(
                        STATUS_KEY,
                        status.name()
                );
                editor.commit();
            }
        }
    }

    /**
     * Receivers get the current status name to learn which failure or cancellation happened;
     * filename and playlist id are added only when given, so load and save errors carry a filename
     * and expand errors a playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcast the error
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Get the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        // These checks read the persisted status, so activities can use them without binding to
        // the service.
        return readStatus(cw).equals(PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status.equals(PlaylistStatus.LOADING)
                || status.equals(PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status.equals(PlaylistStatus.SAVING)
                || status.equals(PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so broadcaster is set for every
        // broadcast.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Do not cancel a save in progress.
        if (!status.equals(PlaylistStatus.SAVING)) {
            // Only a load or save still in progress is marked cancelled; while the status is
            // SAVING the file is left alone.
            if (playlistFile != null) {
                if (playlistFile.isLoading() || playlistFile.isSaving()) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
            }
        }
        // An expander that has started or is running is cancelled whatever the status.
        if (playlistExpander != null) {
            if (playlistExpander.isStarted() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here on the worker thread one at a time in the order sent, so a load,
        // expand and save queued together run in sequence.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Load a playlist from a preset file.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86,400,000 ms; used only when the intent lacks the max-age extra, which
                // createLoadIntent sets to 0.
                final long MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;
                long maxAgeInMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);
                // A missing or empty filename fails at once with ERROR_LOADING and no file is
                // touched.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
                // Cancellation is checked before the null result, so a cancelled load reports
                // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist == null) {
                    // No saved data or data too old.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                } else {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the shared current one before receivers are
                        // told, so they can fetch it with getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion builds a new playlist from the current one's id, title and metadata
                // plus four string arrays from resources.
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the current playlist.
                String playlistId = null;
                Playlist playlist = null;
                // A local copy, so the whole expansion works on one playlist even if
                // setCurrentPlaylist runs meanwhile.
                Playlist currentPlaylist = Audio468889_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // Get the parameters for the expander.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename with the save flag true still gives true, and
                    // savePlaylist then reports ERROR_SAVING; an empty filename gives false.
                    boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Check for cancellation.
                    if (cancelled) {
                        // The flag may already be set by an ACTION_CANCEL that onStartCommand
                        // handled earlier.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander =
                                    new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                // The metadata is copied onto the expander so the built playlist
                                // keeps the current playlist's description, album, artist and
                                // artwork.
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.album = currentPlaylist.album;
                                playlistExpander.artist = currentPlaylist.artist;
                                playlistExpander.artwork = currentPlaylist.artwork;
                                // build is called on what expand returns, giving the new playlist.
                                playlist = playlistExpander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Check for cancellation.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // A cancel during expansion wins over any playlist that was built, which
                        // is then dropped.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears first; then the expanded playlist replaces the shared
                        // current one and PLAYLIST_EXPANDED carries its id.
                        AudioService.onPlaylistExpanded(playlist);
                        // Put the expanded playlist into the current playlist.
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio468889_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpand) {
                            // The save runs inline on this worker thread, so its broadcast follows
                            // the expanded one.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Unable to expand the playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, checks its inputs and reports its own errors.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        Audio468889_PlaylistManager.currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME)
                );
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here.  Will be picked up by onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel the expander/loader/saver when requested.
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, before it is queued
            // for onHandleIntent, so a cancel takes effect while an earlier request is still
            // running.
            if (ACTION_CANCEL.equals(action)) {
                // Stop the playlist file load/save/expander.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf ends the service, and onDestroy then cancels any expander still
                // running.
                stopSelf();
            }
        }
        // The superclass queues every intent, a cancel included, for onHandleIntent, where the
        // cancel branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
