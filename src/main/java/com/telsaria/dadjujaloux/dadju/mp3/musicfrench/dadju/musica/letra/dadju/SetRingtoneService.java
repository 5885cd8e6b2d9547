/*
 * Runs on the IntentService's worker thread, which handles one request at a time. onHandleIntent
 * reads the track, folder and sound type from the extras. copyTrack creates the media-store entry
 * and fills it from the stream that open returns, and the resulting content URI becomes the system
 * default for that type. One local broadcast then answers, carrying the type as an extra so a
 * receiver can tell which sound it refers to.
 */
package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the system's default ringtone, notification or alarm sound: it copies the track
 * into the media store, in the public folder for that kind of sound, and sets the copy as the
 * default. It answers with RINGTONE_SET, or ERROR when it can't.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX =
            "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A request without a type sets the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Starts as ERROR, so a missing item or any exception below leaves it at ERROR.
        String action = BROADCAST_ERROR;
        try {
            if (item != null) {
                // The default changes only after the copy has succeeded, so a failed copy leaves
                // the old default in place.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, copyTrack(item, folder, type));
                action = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        Intent broadcast = new Intent(action);
        // An intent filter matches only if it lists every category of the intent, so receivers
        // must declare CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    // ----------------------------------------------------------
    // Adds a sound of the type to the media store, in the type's public folder, and copies the
    // track into it.
    private Uri copyTrack(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm pick their own folders; every other type value falls back to
        // ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ?
                Environment.DIRECTORY_NOTIFICATIONS : type == RingtoneManager.TYPE_ALARM ?
                Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String url = item.url;
        // Characters other than letters, digits, space, dot, underscore and hyphen become '_'. The
        // URL's extension is kept only when its last dot comes after its last slash: title
        // "Jaloux: Live!" with URL "music/song.mp3" gives "Jaloux_ Live_.mp3", while
        // "music.v2/song" adds nothing.
        String name = (TextUtils.isEmpty(item.title) ? "sound" : item.title)
                .replaceAll("[^\\p{L}\\p{N} ._-]", "_")
                + (url.lastIndexOf('.') > url.lastIndexOf('/') ? url.substring(url.lastIndexOf('.')) : "");

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Only the flag that matches the type is true.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Before Android 10 the media store takes the file's path; from then on, its folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File publicFolder = Environment.getExternalStoragePublicDirectory(directory);
            publicFolder.mkdirs();
            // The folder is created first because DATA names a file inside it.
            values.put(MediaStore.MediaColumns.DATA, new File(publicFolder, name).getPath());
        }
        Uri uri = getContentResolver().insert(collection, values);
        if (uri == null) {
            throw new IOException("The media store took no " + name);
        }

        try (InputStream in = open(item, folder);
             OutputStream out = getContentResolver().openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            // A failed copy leaves no empty sound behind.
            getContentResolver().delete(uri, null, null);
            // Rethrown so that onHandleIntent sends ERROR.
            throw e;
        }
        return uri;
    }

    /**
     * Remote URLs are checked first, then assets, which sit under the folder when one is given:
     * folder "tracks" and URL "a.mp3" open "tracks/a.mp3". Anything else is a local file, and a
     * "file:" URI is reduced to its path.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isRemote()) {
            return new URL(item.url).openStream();
        }
        if (item.isAsset()) {
            return getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url);
        }
        return new FileInputStream(item.url.startsWith("file:") ?
                Uri.parse(item.url).getPath() : item.url);
    }
}
