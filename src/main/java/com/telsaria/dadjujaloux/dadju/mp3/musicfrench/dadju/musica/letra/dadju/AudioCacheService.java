/*
 * Keeps a per-file map of audio download entries and drives four helper services (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater), talking to them through start intents and
 * local broadcasts. Requests arrive as onStartCommand actions or as direct calls through the
 * binder. Helper results come back to four inner receivers, which update entry status, the
 * pending-download set and the transfer count, then re-broadcast under this service's own action
 * names. currentFile names the cache file the in-memory map belongs to; savingFile and loadingFile
 * block duplicate saves and loads of the same name, and lastChangeTime compared with lastSaveTime
 * decides whether a save is due. A static registry of filename to map lets any instance reuse a
 * map already in memory when switching files.
 */
package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Actions accepted by onStartCommand. ACTION_START only brings the service up, and
     * ACTION_SET_ITEM is accepted but does nothing.
     */
    public static final String ACTION_START = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCache.action.DELETE";
    public static final String ACTION_SAVE_CACHE = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCache.action.SET_ITEM";
    /**
     * The source URI is also the key of an entry in the cache map; TO_PATH is the local file the
     * download is written to. Both appear in requests and in outgoing broadcasts.
     */
    public static final String FROM_URI = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.FROM_URI";
    public static final String TO_PATH = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.TO_PATH";

    /**
     * Result actions sent by FileDownloader, all handled by FileDownloaderReceiver, which is
     * registered for them in onCreate.
     */
    public static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.FileDownloader.broadcast.DOWNLOADING";
    public static final String DOWNLOADER_BROADCAST_DOWNLOADED  = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.FileDownloader.broadcast.DOWNLOADED";
    public static final String DOWNLOADER_BROADCAST_PROGRESS    = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.FileDownloader.broadcast.PROGRESS";
    public static final String DOWNLOADER_BROADCAST_CANCELLED   = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.FileDownloader.broadcast.CANCELLED";
    public static final String DOWNLOADER_BROADCAST_ERROR       = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.FileDownloader.broadcast.ERROR";

    /**
     * Extras read from downloader broadcasts: the byte counts drive the notification progress bar,
     * and the message is forwarded in BROADCAST_ERROR.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES    = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE  = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.ERROR_MESSAGE";

    /**
     * Extras put into downloader requests. The overwrite flag sent on is always false, because
     * download() makes the overwrite decision itself by checking the cache first.
     */
    public static final String EXTRA_OVERWRITE  = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_ACCEPT_HEADER  = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * STATUS carries the enum constant's name as a string, and FILE carries the entry's URI, in
     * status-change and error broadcasts.
     */
    public static final String EXTRA_STATUS = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.STATUS";
    public static final String EXTRA_FILE   = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.FILE";

    /**
     * Actions this service sends to its own listeners through the local broadcast manager, each
     * with CATEGORY_DEFAULT added.
     */
    public static final String BROADCAST_STATUS_CHANGE      = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING_CACHED = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED_CACHED  = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED            = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR              = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_SAVED              = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED             = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCache.broadcast.LOADED";

    /**
     * ALREADY_IN_CACHE answers a download request whose file is already on disk. CANCELLED is sent
     * for a cancelled save or load and carries FILENAME, not a URI.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOAD_CANCELLED = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCache.broadcast.CANCELLED";

    /**
     * FILENAME names a cache file to save or load; ONLY_IF_CHANGED makes a save request a no-op
     * when nothing changed; TIMESTAMP stamps downloader requests with the time they were sent.
     */
    public static final String FILENAME = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.FILENAME";
    public static final String ONLY_IF_CHANGED = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.ONLY_IF_CHANGED";
    public static final String TIMESTAMP = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.TIMESTAMP";

    /**
     * Extras used only between this service and its helpers: the cache file a download belongs to,
     * the key and path handed to the updater, and the flag that marks a load as merge-and-delete.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.KEY";
    private static final String EXTRA_PATH = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.PATH";
    private static final String EXTRA_MERGE_AND_DELETE = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.extra.MERGE_AND_DELETE";

    /**
     * Sent to FileDownloader by cancelDownload; the outcome returns as a CANCELLED broadcast.
     */
    private static final String DOWNLOADER_ACTION_CANCEL = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.FileDownloader.action.CANCEL";

    /**
     * Saver results, matched by filename against savingFile in AudioCacheSaverReceiver.
     */
    private static final String SAVER_BROADCAST_SAVED     = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR     = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCacheSaver.broadcast.ERROR";

    /**
     * Loader results. FILE_NOT_FOUND is kept apart from ERROR so that a merge source that is
     * missing can be marked and never retried.
     */
    private static final String LOADER_BROADCAST_LOADED         = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED      = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR          = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCacheLoader.broadcast.ERROR";

    /**
     * The updater is started when a finished download belongs to a cache file other than the
     * current one; its three results are handled by AudioCacheUpdaterReceiver.
     */
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_BROADCAST_SAVED       = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED   = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR       = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.AudioCacheUpdater.broadcast.ERROR";


    /**
     * Name of the cache file the in-memory map belongs to; empty until setCurrentFile picks one.
     * Every download request is tagged with it so its result can be matched to the right map.
     */
    private String currentFile = "";

    /**
     * URIs with a transfer started or seen downloading. Kept null when empty; download() consults
     * it to refuse a second request for the same URI.
     */
    private Set<String> pendingDownloads;

    /**
     * savingFile is the name of the save in flight, or "" when none. saveStartTime records when
     * that save began and becomes lastSaveTime only on success.
     */
    private String savingFile;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * loadingFile is the name of the load in flight, or "". nextFile, when non-empty, is loaded as
     * soon as the current save ends, then cleared.
     */
    private String loadingFile;
    private String nextFile = "";

    /**
     * Stamped on every status change and after each applied load or merge; hasUnsavedChanges
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;

    /**
     * Number of download requests holding the foreground notification. It goes up once per request
     * in download() and down through endTransfer, which clamps it at zero.
     */
    private int activeTransfers;

    /**
     * The builder is created once and reused, so progress updates rewrite the same notification
     * rather than posting new ones.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private static Map<String, AudioCacheMap> audioCaches; // shared between all instances (caching)

    /**
     * Set in onCreate. Every receiver registration and every broadcast of this service goes
     * through it, so all of them stay inside the app process.
     */
    LocalBroadcastManager localBroadcast;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private StatusListener listener;
    /**
     * Given to each map the service uses, so deletions performed by the map come back here as
     * DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public void onDelete(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Built at field initialisation; onCreate replaces it only when it is null or the EMPTY map,
     * then attaches statusListener.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    /**
     * Attached to every map the service switches to. Each change stamps lastChangeTime, which is
     * what marks the cache as unsaved, then broadcasts the change and passes it on to listener
     * when one is set.
     */
    private StatusListener statusListener = new StatusListener() {

        @Override
        public void onStatusChanged(String id, CacheItem.CacheStatus newStatus) {
            lastChangeTime = System.currentTimeMillis();

            broadcastStatusChanged(id, newStatus);

            if (listener != null)
                listener.onStatusChanged(id, newStatus);
        }
    }; // internal listener which broadcasts status changes

    @Override
    public IBinder onBind(Intent ignored) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first: every receiver registration and broadcast below and later uses
        // localBroadcast.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        // The cache's settings, network check and maps read the device without a Context of their
        // own, so they get this one before anything asks them.
        CachePrefs.init(this);
        NetworkUtils.init(this);
        AudioCacheMap.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Android 8.0 and later require a channel before a notification can be posted. The id
        // "audio_cache" must match the one used in getNotificationBuilder. Low importance, with no
        // badge, lights or vibration, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }

        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }

        // From here on, status changes in the map stamp lastChangeTime and are broadcast.
        cache.statusListener = statusListener;

        // Each helper's result actions get one receiver per instance; onDestroy unregisters it and
        // nulls the field.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(DOWNLOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
            filter.addAction(SAVER_BROADCAST_CANCELLED);
            filter.addAction(SAVER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // Starting from "" rather than null gives startSaving, loadFile and the receivers
                // a non-null value to compare names against.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
            filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            filter.addAction(LOADER_BROADCAST_CANCELLED);
            filter.addAction(LOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            filter.addAction(UPDATER_BROADCAST_CANCELLED);
            filter.addAction(UPDATER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each branch dispatches on the action. Every path returns START_NOT_STICKY, so the system
        // does not recreate the service after killing it unless new start requests arrive.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // starting the service is all that is needed
            return START_NOT_STICKY;
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(FILENAME);
            // An empty or missing name falls back to currentFile. If both are empty, filename
            // stays empty and startSaving ignores the request.
            if ((filename == null || filename.length() == 0)
                    && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile; // save current file
            }

            // Example: ONLY_IF_CHANGED true with lastChangeTime 500 and lastSaveTime 800 skips the
            // save; with lastSaveTime 400 the save goes ahead.
            boolean onlyIfChanged = intent.getBooleanExtra(ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(FILENAME);
            if ((filename == null || filename.length() == 0)
                    && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile; // load current file
            }

            // Loading does not change currentFile. The loader receiver applies a plain load only
            // if its filename equals currentFile when the result arrives.
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do for this action
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // A null URI reaches download(), which then ends the transfer it raised and returns
            // false.
            String fromUri  = intent.getStringExtra(FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(FROM_URI);
            // A boolean result is not reported back to the caller of this action; only the
            // broadcasts from the delete path are sent.
            deleteDownloadedFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent ignored) {
        // Returning true makes the system call onRebind rather than onBind when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so helper results arriving after this point are dropped.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile lets the final saveIfChanged below start even if an earlier save
            // of the same name is still in flight.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged(); // save changed cache while we're at it

        // The map stays in the static registry for later instances, so its listeners are detached
        // to stop it calling back into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    private void saveIfChanged() {
        // Saves under currentFile; with no current file, startSaving ignores the empty name.
        if (hasUnsavedChanges()) {
            startSaving(currentFile, cache);
        }
    }

    private void startSaving(String filename, AudioCacheMap cache) {
        // Example: while savingFile is "a.cache", a second request for "a.cache" does nothing. A
        // request for "b.cache" starts another save and replaces savingFile, so the later SAVED
        // result for "a.cache" is ignored by the receiver.
        if (filename != null && filename.length() > 0
                && cache != null && !filename.equals(savingFile)) {

            // The intent carries only the filename; the map itself is published in the static
            // registry under that name just before the saver starts.
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            saverIntent.putExtra(FILENAME, filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();

            // Started as a foreground service, which on Android 8.0 and later must then call
            // startForeground itself within the system's time limit.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    public static void registerCache(String filename, AudioCacheMap cacheToSwitchTo) {
        // An empty or null name changes nothing. A null map removes the name's entry, so this
        // method both publishes and withdraws maps.
        if (filename != null && filename.length() > 0) {
            if (audioCaches == null)
                audioCaches = new ConcurrentHashMap<>();
            if (audioCaches != null) {
                if (cacheToSwitchTo != null)
                    audioCaches.put(filename, cacheToSwitchTo);
                else
                    audioCaches.remove(filename);
            }
        }
    }

    public final void setCurrentFile(String filename) {
        // An empty name is ignored, and the current name returns at once. With a file already
        // current, its map is registered and saved under the old name before the switch. With no
        // current file yet, the switch merges, so entries gathered before any file was chosen can
        // be carried into the target's map. After onDestroy, with no map, the switch is plain.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) return; // nothing to change

                if (currentFile != null && currentFile.length() > 0) {

                    registerCache(currentFile, cache);

                    // save current file...
                    saveCache(currentFile);
                } else {

                    switchToFile(filename, true);
                    return;
                }
            }

            switchToFile(filename, false);
        }
    }

    public static AudioCacheMap getCache(String filename) {
        // Returns null for an empty name, an empty registry or an unregistered name; callers treat
        // null as "not in memory".
        AudioCacheMap existingCache = null;
        if (filename != null && filename.length() > 0
                && audioCaches != null) {
            existingCache = audioCaches.get(filename);
        }
        return existingCache;
    }

    /**
     * If no map is registered, a fresh one is made and the loader is started. currentFile is set
     * before the load finishes, and the loader receiver requires that equality to accept the
     * result. If a map is registered, it is reused, and with merge set the current entries are
     * merged into it first.
     */
    private void switchToFile(String filename, boolean merge) {
        // A map found here may have been registered by another instance, so both listeners are
        // replaced with this instance's ones.
        AudioCacheMap existingCache = getCache(filename);
        if (existingCache == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;

            registerCache(filename, cache);

            loadFile(filename);
        } else {
            existingCache.deleteListener = deleteListener;
            existingCache.statusListener = statusListener;

            // Merging a map into itself is skipped. Without merge, the previous map's entries are
            // simply left behind in the registry.
            if (merge && cache != null && existingCache != cache) {
                existingCache.mergeFrom(cache);
            }
            cache = existingCache;
        }
        // Set in both branches, and before any load finishes, so download requests and the loader
        // receiver already see the new name.
        currentFile = filename;
    }

    private boolean hasUnsavedChanges() {
        // lastSaveTime starts at 0, so any change stamped since the instance was created counts as
        // unsaved until a save succeeds.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id matches the channel created in onCreate. The notification is ongoing,
            // so the user cannot swipe it away while transfers run.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCache(String filename) {
        startSaving(filename, cache);
    }

    public final boolean queueDownload(String fromUri) {
        // Shorthand with no overwrite and no autoplay; returns what download() returns.
        return download(fromUri, false, false, null);
    }

    /**
     * Entry point for one download request. A URI that is already pending returns true at once and
     * adds no second transfer. Otherwise the service goes to the foreground before any other
     * check, and activeTransfers goes up by one; a request that starts no transfer lowers it again.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent playIntent) {
        if (isDownloadPending(fromUri)) {
            return true; // don't add the same item twice
        }

        Notification notification;

        // Text starts empty; progress broadcasts fill in the file name and the progress bar later.
        notification = getNotificationBuilder().setContentText("").build();

        // activeTransfers is raised on every path past the pending check. The early returns below
        // for "already cached", "offline" and a null or empty URI lower it through endTransfer;
        // for a started transfer, the downloader and updater receivers lower it, and only for URIs
        // in pendingDownloads or on the current file.
        activeTransfers++;
        // Going foreground before the checks means each early return below must remove the
        // notification through endTransfer once the count drops to zero.
        startForeground(R.id.audio_download_notification, notification);

        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {

                // Being in the cache is not enough: if the recorded file has gone from disk,
                // control falls through and the file is downloaded again.
                if (!overwrite && cache.isInCache(fromUri)) {
                    // if not overwriting and the file is already there, report it as cached
                    String path = cache.getFilePath(fromUri);
                    File file = new File(path);
                    if (file.exists()) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.READY);

                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(FROM_URI, fromUri);
                        intent.putExtra(TO_PATH, path);
                        localBroadcast.sendBroadcast(intent);

                        endTransfer();
                        return true;
                    }
                }

                // Offline returns false without touching the entry's status.
                if (!NetworkUtils.isOnline()) {
                    endTransfer();
                    return false;
                }
                // The status change is broadcast through statusListener before the downloader has
                // been started.
                cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                File dir = new File(cache.getDirectory());
                // The mkdirs result is not checked; a directory that already exists needs nothing.
                dir.mkdirs();
                // store the path in the cache so it can be found again
                String path = cache.buildFilePath(fromUri);
                cache.setFilePath(fromUri, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(FROM_URI, fromUri);
                intent.putExtra(TO_PATH, cache.getFilePath(fromUri));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                // Tags the request with the cache file current now. If currentFile changes before
                // the result arrives, FileDownloaderReceiver routes the result to the updater
                // instead of the current map.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                intent.putExtra(TIMESTAMP, System.currentTimeMillis());

                if (playIntent != null)
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);

                intent.putExtra(EXTRA_OVERWRITE, false); // handled by AudioCache instead

                // text/html is sent as the only unacceptable type.
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableTypes);

                startService(intent);

                // The URI is recorded as pending only after the start request, and a repeat
                // request for it then returns true before raising the count.
                addPendingDownload(fromUri);

                return true;
            }
        }

        // Reached with no map or with a null or empty URI; the count raised above is lowered
        // again.
        endTransfer();
        return false;
    }

    // Lowers the count that download() raised, for a finished transfer or for a request that
    // starts none. When the last one ends, a pending change is saved and the foreground
    // notification is removed.
    private void endTransfer() {
        // Example: two downloads start, count 2. The first finishes, count 1, and the notification
        // stays. The second finishes, count 0: a pending change is saved and stopForeground(true)
        // removes the notification.
        activeTransfers--;
        if (activeTransfers <= 0) {
            activeTransfers = 0; // for safety

            saveIfChanged();
            stopForeground(true);
        }
    }

    private void addPendingDownload(String fromUri) {
        // ArraySet is created lazily; the receivers set the field back to null once the set
        // empties.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isDownloadPending(String fromUri) {
        // Null-safe on both the set and the URI, so callers need no checks of their own.
        return pendingDownloads != null
                && fromUri != null && pendingDownloads.contains(fromUri);
    }

    public final void cancelDownload(String fromUri) {
        // Only a QUEUED or DOWNLOADING entry is asked to stop. The pending set and the count are
        // left alone here; they change when the CANCELLED broadcast for the URI reaches
        // FileDownloaderReceiver.
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.CacheStatus oldStatus = cache.getStatus(fromUri);
                if (oldStatus == CacheItem.CacheStatus.QUEUED
                        || oldStatus == CacheItem.CacheStatus.DOWNLOADING) {

                    Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null,
                            getApplicationContext(), FileDownloader.class);
                    intent.putExtra(FROM_URI, fromUri);
                    intent.putExtra(TIMESTAMP, System.currentTimeMillis());
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                    startService(intent);
                }
            }
        }
    }

    public final boolean deleteDownloadedFile(final String fromUri) {
        // Returns false with no map, an empty URI, when offline, or when the URI is not in the
        // cache; otherwise true, even when the file was already gone.
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (!NetworkUtils.isOnline()) {
                    return false;
                }

                if (cache.isInCache(fromUri)) {
                    String path = cache.getFilePath(fromUri);
                    if (path != null && path.length() > 0) {
                        File downloadedFile = new File(path);
                        if (downloadedFile.exists()) {
                            // The file is deleted on a background task, and the entry is updated
                            // in the callback only after the delete succeeds.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean success) {
                                    if (success) {
                                        // The service's own setters skip a cache that onDestroy
                                        // cleared while the task ran.
                                        setDownloaded(fromUri, false);
                                        setStatus(fromUri, CacheItem.CacheStatus.READY);

                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                            return true;
                        } else {
                            // deleting file interpreted as already done (mark as not downloaded)
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        }
                    }
                    return true; // assume it is done or that the file doesn't exist
                }
            }
        }

        return false;
    }

    public final void setStatus(String fromUri, CacheItem.CacheStatus status) {
        // These four setters do nothing once onDestroy has cleared the map, so late callers need
        // no null check.
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    public final void setDownloaded(String fromUri, boolean value) {
        if (cache != null) {
            cache.setDownloaded(fromUri, value);
        }
    }

    public final void setPlaybackPosition(String fromUri, int position) {
        if (cache != null) {
            cache.setPlaybackPosition(fromUri, position);
        }
    }

    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    public final void mergeCacheFile(String fileWithCache) {
        // The "notfound_" key is the one markNotFound writes, in the same preferences file, so the
        // two names must stay equal.
        if (fileWithCache.length() > 0) {
            // Do not merge if filename has failed to load to avoid feedback loop
            boolean fileNotFound = false;
            if (fileWithCache.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(
                        "AudioCacheService", Context.MODE_PRIVATE);

                if (prefs != null) {
                    fileNotFound = prefs.getBoolean("notfound_" + fileWithCache, false);
                }
            }
            if (!fileNotFound // make sure we don't end up in a loop
                    && !fileWithCache.equals(currentFile)) { // only merge if it is not the current file ( to prevent merge on merge )

                // Runs the loader with the merge-and-delete flag; its result is handled in the
                // merge branch of AudioCacheLoaderReceiver. loadingFile is not set, so loadFile
                // does not treat this as a duplicate.
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(FILENAME, fileWithCache);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    public final CacheItem getCacheItem(String fromUri) {
        // With no map, returns CacheItem.empty() rather than null.
        if (cache != null) {
            return cache.getCacheItem(fromUri);
        }

        return CacheItem.empty();
    }

    public final boolean isTracked(String fromUri) {
        if (cache != null) {
            return cache.isTracked(fromUri);
        }

        return false;
    }

    public final boolean isInCache(String fromUri) {
        if (cache != null) {
            return cache.isInCache(fromUri);
        }

        return false;
    }

    public final String getFilePath(String fromUri) {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        }

        return "";
    }

    final void broadcastError() {
        // A generic error: EXTRA_FILE is empty and no message is attached.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, fromUri);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, fromUri);
        intent.putExtra(TO_PATH, path);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        localBroadcast.sendBroadcast(intent);
    }

    void broadcastStatusChanged(String fromUri, CacheItem.CacheStatus newStatus) {
        // The status is sent by enum name, so listeners can turn it back into the constant with
        // CacheItem.CacheStatus.valueOf.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, newStatus.name());
        intent.putExtra(EXTRA_FILE, fromUri);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED_CACHED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, fromUrl);
        intent.putExtra(TO_PATH, toPath);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOAD_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        localBroadcast.sendBroadcast(intent);
    }

    final void loadFile(String filename) {
        // loadingFile is set before the start, so a second request for the same name is ignored
        // until a loader result clears it. A plain load clears it on success only when its name
        // equals currentFile.
        if (filename != null && filename.length() > 0
                && !filename.equals(loadingFile)) {

            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(FILENAME, filename);
            loadingFile = filename;
            startService(loaderIntent);

            // A direct load of the queued name satisfies the queue, so it is not loaded again
            // after the next save.
            if (filename.equals(nextFile)) {
                nextFile = "";
            }
        }
    }

    void broadcastDownloading(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING_CACHED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, fromUrl);
        intent.putExtra(TO_PATH, toPath);
        localBroadcast.sendBroadcast(intent);
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Results are matched to a map by the request's cache-file tag. A result tagged with the
         * current file always applies; any other result applies to the current map only if that
         * map already tracks the URI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String intentFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean onCurrentFile = false;
            if (intentFilename != null && intentFilename.equals(currentFile))
                onCurrentFile = true;
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                String fromUrl = intent.getStringExtra(FROM_URI);
                if (fromUrl == null || fromUrl.length() == 0) {
                    return;
                }
                // Not current and not tracked: the update belongs to another cache file, so it is
                // dropped here.
                if (!onCurrentFile && !cache.isTracked(fromUrl)) {
                    return;
                }

                String toPath = intent.getStringExtra(TO_PATH);

                // Downloads started outside download() also enter the pending set through this
                // step, so later download() calls for the same URI return true without a second
                // transfer.
                cache.setStatus(fromUrl, CacheItem.CacheStatus.DOWNLOADING);

                // add downloading track to transfer list
                addPendingDownload(fromUrl);

                broadcastDownloading(fromUrl, toPath);
            } else if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                String fromUrl = intent.getStringExtra(FROM_URI);
                if (fromUrl == null || fromUrl.length() == 0) {
                    return;
                }
                // Either condition lets the current map record the finished download; a download
                // tagged for another file is also passed to the updater further down.
                if (onCurrentFile || cache.isTracked(fromUrl)) {
                    String toPath = intent.getStringExtra(TO_PATH);

                    cache.setDownloaded(fromUrl, true);
                    cache.setStatus(fromUrl, CacheItem.CacheStatus.DOWNLOADED);

                    // The autoplay request fires only after the entry is marked DOWNLOADED, so a
                    // player reacting to it finds the file recorded.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch(PendingIntent.CanceledException e) {
                                // the play request is no longer valid
                            }
                        }
                    }

                    // Decided before the URI leaves the pending set, since isDownloadPending would
                    // return false afterwards and the transfer would never be ended.
                    boolean countAsTransfer = false;
                    if (onCurrentFile || isDownloadPending(fromUrl)) {
                        countAsTransfer = true;
                    }

                    // remove downloading track from transfer list
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUrl);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(fromUrl, toPath);
                    if (countAsTransfer) {
                        endTransfer();
                    }
                }

                // If the download was requested for a different cache file, it is recorded in that
                // file through the updater rather than only in memory. All extras are copied, so
                // the autoplay request travels with it, unless it already fired above.
                if (!onCurrentFile) {
                    // let the updater record the download in the cache file it belongs to
                    String toPath = intent.getStringExtra(TO_PATH);

                    // All three values must be non-empty, otherwise the updater is not started and
                    // the download is recorded only in memory, if at all.
                    if (intentFilename != null && !intentFilename.isEmpty()
                            && fromUrl != null && !fromUrl.isEmpty()
                            && toPath != null && !toPath.isEmpty()) {

                        Intent updaterIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED,
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, intentFilename);
                        updaterIntent.putExtra(EXTRA_KEY, fromUrl);
                        updaterIntent.putExtra(EXTRA_PATH, toPath);
                        if (cache.isTracked(fromUrl)) {
                            updaterIntent.putExtra(EXTRA_AUTOPLAY, false);
                        }

                        // Runs as a foreground service. Its SAVED result comes back to
                        // AudioCacheUpdaterReceiver, which ends the transfer only if the URI is
                        // still pending, so a URI removed above is not counted twice.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                String fromUrl = intent.getStringExtra(FROM_URI);
                if (fromUrl == null || fromUrl.length() == 0) {
                    return;
                }
                if (!onCurrentFile && !cache.isTracked(fromUrl)) {
                    return;
                }

                // Missing byte counts default to 0.
                long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

                // show only the file name of the target path
                String fileName = "";
                String toPath = intent.getStringExtra(TO_PATH);
                if (toPath != null) {
                    // Example: "/cache/audio/song.mp3" gives "song.mp3"; a path with only
                    // backslashes uses the last backslash; a path with no separator is shown
                    // whole.
                    int separatorPos = toPath.lastIndexOf('/');
                    if (separatorPos < 0) {
                        separatorPos = toPath.lastIndexOf('\\');
                    }
                    if (separatorPos >= 0) {
                        fileName = toPath.substring(separatorPos + 1);
                    } else {
                        fileName = toPath;
                    }
                }

                // Posted under the same id used by startForeground, so the foreground notification
                // itself shows the progress.
                notificationManager.notify(R.id.audio_download_notification, getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build());
            } else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                String fromUrl = intent.getStringExtra(FROM_URI);
                if (fromUrl == null || fromUrl.length() == 0) {
                    return;
                }
                if (!onCurrentFile && !cache.isTracked(fromUrl)) {
                    return;
                }

                // The status is set for every current or tracked URI, but the pending set and
                // count change only for URIs on the current file or started here.
                cache.setStatus(fromUrl, CacheItem.CacheStatus.CANCELLED);

                // remove downloading track from transfer list
                if (onCurrentFile || isDownloadPending(fromUrl)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUrl);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    endTransfer();
                }
            } else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String fromUrl = intent.getStringExtra(FROM_URI);
                if (fromUrl == null || fromUrl.length() == 0) {
                    return;
                }
                if (!onCurrentFile && !cache.isTracked(fromUrl)) {
                    return;
                }
                // ERROR is set before the broadcast, so listeners reading the entry at that point
                // see the new status.
                cache.setStatus(fromUrl, CacheItem.CacheStatus.ERROR);

                // A message from the downloader is forwarded with the URI; without one, the
                // generic error with an empty EXTRA_FILE is sent.
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null && errorMessage.length() > 0) {
                    // broadcast error to anyone listening to AudioCacheService
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(AudioCacheService.BROADCAST_ERROR);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
                    errorIntent.putExtra(AudioCacheService.EXTRA_FILE, fromUrl);
                    localBroadcast.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }

                // remove downloading track from transfer list
                if (onCurrentFile || isDownloadPending(fromUrl)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUrl);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    endTransfer();
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (SAVER_BROADCAST_SAVED.equals(action)) {
                // Example: a save starts at 100 and a change lands at 150; on SAVED, lastSaveTime
                // becomes 100, and 150 > 100 keeps the cache unsaved for the next saveIfChanged.
                String intentFilename = intent.getStringExtra(FILENAME);
                if (intentFilename == null
                        || !intentFilename.equals(savingFile)) return;

                // The save counts from when it began, so a change made while it ran stays unsaved.
                lastSaveTime = saveStartTime;

                // forward to registered receivers
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(FILENAME, intentFilename);
                localBroadcast.sendBroadcast(savedIntent);

                // Cleared only after the broadcast, so a save of the same name requested from a
                // listener of BROADCAST_SAVED is still refused.
                savingFile = "";

                if (nextFile != null && nextFile.length() > 0) {
                    loadFile(nextFile);
                    nextFile = "";
                }

            } else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                // A cancelled save leaves lastSaveTime unchanged, so the changes remain unsaved
                // and a later saveIfChanged tries again.
                String filename = intent.getStringExtra(FILENAME);
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }
                broadcastCancelled(filename);

                savingFile = "";

                if (nextFile != null && nextFile.length() > 0) {
                    loadFile(nextFile);
                    nextFile = "";
                }

            } else if (SAVER_BROADCAST_ERROR.equals(action)) {
                // Same as a cancel, except listeners get a generic error; lastSaveTime is left
                // unchanged.
                String filename = intent.getStringExtra(FILENAME);
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }
                broadcastError();

                savingFile = "";

                if (nextFile != null && nextFile.length() > 0) {
                    loadFile(nextFile);
                    nextFile = "";
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (LOADER_BROADCAST_LOADED.equals(action)) {
                String intentFilename = intent.getStringExtra(FILENAME);

                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    // merge the current cache into the loaded one and make that the current cache
                    boolean merged = false;
                    // Merge branch: the map registered under the loaded name takes in the current
                    // entries, becomes the current map and is registered under currentFile; the
                    // loaded file is then deleted, marked not found and dropped from the registry.
                    // If no map is registered under that name, nothing changes and nothing is
                    // broadcast.
                    if (intentFilename != null && intentFilename.length() > 0
                            && !intentFilename.equals(currentFile)) { // don't merge into itself

                        AudioCacheMap outdatedCache = getCache(intentFilename);
                        if (outdatedCache != null) {
                            if (outdatedCache != null) {
                                outdatedCache.deleteListener = deleteListener;
                                outdatedCache.statusListener = statusListener;

                                if (outdatedCache != cache && cache != null) {
                                    outdatedCache.mergeFrom(cache);
                                }

                                cache = outdatedCache; // new cache file loaded (into memory)

                                // Register cache with new instance now stored in cache
                                registerCache(currentFile, cache);
                            }

                            // the merged cache file is no longer needed
                            File cacheFile = getFileStreamPath(intentFilename);
                            String cachePath = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                    }
                                }).execute(cachePath);
                            }
                            // Once marked, mergeCacheFile refuses this name, so a merged file is
                            // never merged in again.
                            markNotFound(AudioCacheService.this, intentFilename);
                            if (audioCaches != null) {
                                audioCaches.remove(intentFilename);
                            }
                            merged = true;
                        }
                    }
                    if (merged) {
                        // Stamped so the merged map counts as unsaved and the next save writes it
                        // under currentFile.
                        lastChangeTime = System.currentTimeMillis();

                        // forward to registered receivers
                        broadcastLoaded(intentFilename);
                    }
                } else {
                    // A plain load applies only if its name is still currentFile; otherwise the
                    // result is dropped. loadingFile is cleared only on this path.
                    if (intentFilename != null && intentFilename.length() > 0
                            && intentFilename.equals(currentFile)) {
                        // With merge set, entries gathered in memory while the load ran are
                        // merged into the loaded map.
                        switchToFile(intentFilename, true);

                        if (intentFilename.equals(nextFile)) {
                            nextFile = "";
                        }

                        // Stamped so that any entries merged in during the switch reach disk on
                        // the next save.
                        lastChangeTime = System.currentTimeMillis();

                        // forward to registered receivers
                        broadcastLoaded(intentFilename);

                        loadingFile = "";
                    }
                }
            } else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                String intentFilename = intent.getStringExtra(FILENAME);
                // Only the load in flight counts; a cancel for any other name is ignored.
                if (intentFilename != null && intentFilename.equals(loadingFile)) {
                    broadcastCancelled(intentFilename);

                    loadingFile = "";
                }

            } else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                // In merge mode a missing file is marked so mergeCacheFile will not ask for it
                // again; in plain mode it counts as a failed load of loadingFile.
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                String intentFilename = intent.getStringExtra(FILENAME);

                if (mergeAndDelete) {
                    // mark as "not found", so we won't try to merge again
                    markNotFound(AudioCacheService.this, intentFilename);
                } else {

                    if (intentFilename == null || !intentFilename.equals(loadingFile)) {
                        return; // no state corresponds to it, skip this
                    }

                    // Handle this like a failed to load file
                    broadcastError();
                    loadingFile = "";
                }

            } else if (LOADER_BROADCAST_ERROR.equals(action)) {
                // Errors of merge-and-delete loads are ignored: nothing is marked, and a later
                // mergeCacheFile may try the same file again.
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!mergeAndDelete) {
                    String intentFilename = intent.getStringExtra(FILENAME);
                    if (intentFilename == null || !intentFilename.equals(loadingFile)) {
                        return; // no state corresponds to it, skip this
                    }

                    broadcastError();
                    loadingFile = "";
                }
            }
        }
        
    }


    private static void markNotFound(Context context, String filename) {
        // Writes the flag that mergeCacheFile checks. apply() writes in the background, and the
        // in-memory preferences reflect the value right away.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }


    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (UPDATER_BROADCAST_SAVED.equals(action)) {

                String intentKey = intent.getStringExtra(EXTRA_KEY);
                if (intentKey == null || intentKey.length() == 0) {
                    return;
                }
                String intentPath = intent.getStringExtra(EXTRA_PATH);
                // The autoplay PendingIntent fires here for a URI that the downloader receiver
                // did not track; for a tracked one it already fired there.
                if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                    PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch(PendingIntent.CanceledException e) {
                            // the play request is no longer valid
                        }
                    }
                }

                // Example: a URI requested through download() while another file was current
                // finishes after a switch; the downloader receiver neither tracks nor removes it,
                // so it is still pending here and its transfer ends now.
                if (isDownloadPending(intentKey)) {

                    // remove downloading track from transfer list
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(intentKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(intentKey, intentPath);

                    endTransfer();
                } else {
                    // Not pending: the transfer was already ended or never counted, so only the
                    // DOWNLOADED broadcast is sent.
                    broadcastDownloaded(intentKey, intentPath);
                }
            } else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {

                // A cancelled update sends no broadcast; it only releases a pending transfer.
                String intentKey = intent.getStringExtra(EXTRA_KEY);
                if (intentKey == null || intentKey.length() == 0) {
                    return;
                }

                if (isDownloadPending(intentKey)) {

                    // remove downloading track from transfer list
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(intentKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    endTransfer();
                }
            } else if (UPDATER_BROADCAST_ERROR.equals(action)) {

                // An update error is likewise not broadcast; it only releases a pending transfer.
                String intentKey = intent.getStringExtra(EXTRA_KEY);
                if (intentKey == null || intentKey.length() == 0) {
                    return;
                }

                if (isDownloadPending(intentKey)) {

                    // remove downloading track from transfer list
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(intentKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    endTransfer();
                }
            }
        }
    }

}
