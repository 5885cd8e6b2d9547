/*
 * Checks the row context-menu items that set a track as the ringtone, notification or alarm sound.
 * Host.chooseFromContextMenu takes a row and an item, and items 1, 2 and 3 map to those three
 * types in order. Setup mounts external storage, opens the screen, and allows both the
 * write-settings app op and the storage permission. Individual tests withdraw one of them and
 * check that the screen asks for it and then resumes the same request. Results are read back from
 * RingtoneManager's default URI and the media-store row it points to.
 */
package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

/** Setting a row's track as the ringtone, notification or alarm sound from its context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private Host host;
    private Audio468889 screen;

    @Before
    public void setUp() {
        // Storage is mounted before the screen opens, so every test starts with it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        screen = host.open().get();
        permissions(true, true);
    }

    private void permissions(boolean writeSettings, boolean storage) {
        // Write-settings is controlled through an AppOpsManager mode, not a runtime permission;
        // MODE_IGNORED refuses it.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
        if (storage) {
            shadowOf(screen.getApplication()).grantPermissions(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(screen.getApplication()).denyPermissions(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    // The user grants the permission that the screen asked for; the system answers the request.
    private void grant(ShadowActivity.PermissionsRequest request) {
        permissions(true, true);
        // Delivers the answer through the activity's request-permissions result key, with the
        // requested names and one GRANTED result. Access is allowed first, so the screen's recheck
        // passes.
        shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:",
                request.requestCode, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                                request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                                new int[]{PackageManager.PERMISSION_GRANTED}));
        // Lets the resumed copy finish before the caller reads the defaults.
        host.settle();
    }

    private void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // The click only queues work, so the main looper is idled until its handlers run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The default sound of the type is a copy of the track in the media store.
    private void assertDefault(int type, String name) throws Exception {
        // The display name must be the track title plus ".wav", and the stored copy must hold
        // exactly 8044 bytes.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(screen, type);
        try (Cursor cursor = screen.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(name + ".wav", cursor.getString(0));
        }
        try (InputStream in = screen.getContentResolver().openInputStream(uri)) {
            assertEquals(8044, in.readAllBytes().length);
        }
    }

    @Test
    public void eachItemMakesTheTrackTheDefaultOfItsType() throws Exception {
        // Rows 0, 1 and 2 each take a different item, and every call must report the choice as
        // handled.
        assertTrue(Host.chooseFromContextMenu(screen, 0, 1));
        assertTrue(Host.chooseFromContextMenu(screen, 1, 2));
        assertTrue(Host.chooseFromContextMenu(screen, 2, 3));
        // A single settle lets all three queued copies finish.
        host.settle();

        assertDefault(RingtoneManager.TYPE_RINGTONE, "Morning");
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, "Afternoon");
        assertDefault(RingtoneManager.TYPE_ALARM, "Evening");
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenIsAskedForAndTheRequestResumes()
            throws Exception {
        permissions(false, true);
        ShadowActivity shadow = shadowOf(screen);

        Host.chooseFromContextMenu(screen, 1, 2);
        // Accepting the dialog opens the system write-settings screen for a result instead of
        // copying at once.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        permissions(true, true);
        // Access is granted before the result arrives, and the OK result resumes the pending
        // notification request.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
        host.settle();
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, "Afternoon");

        permissions(false, true);
        Host.chooseFromContextMenu(screen, 2, 3);
        // Declining starts neither the settings screen nor any service, so the request is dropped.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadow.getNextStartedActivityForResult());
        assertNull(shadowOf(screen.getApplication()).peekNextStartedService());
    }

    @Test
    public void withoutStorageThePermissionRequestResumesIt() throws Exception {
        permissions(true, false);
        ShadowActivity shadow = shadowOf(screen);

        Host.chooseFromContextMenu(screen, 0, 1);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // The request code equals the chosen item, 1 for ringtone.
        assertEquals(1, request.requestCode);
        grant(request);
        assertDefault(RingtoneManager.TYPE_RINGTONE, "Morning");

        permissions(true, false);

        // With a rationale due, a dialog comes before the permission request, and accepting it
        // leads to the request with code 3.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Host.chooseFromContextMenu(screen, 2, 3);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        request = shadow.getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        grant(request);
        assertDefault(RingtoneManager.TYPE_ALARM, "Evening");
    }

    @Test
    public void aLiveStreamAndMissingStorageGiveTheirToasts() throws Exception {
        // Without external storage the choice is refused with a toast before anything else
        // happens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Host.chooseFromContextMenu(screen, 0, 1);
        assertEquals("Unable to set the ringtone: no external storage",
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A one-item playlist whose only track is a STREAM, which cannot be set as an alarm.
        host.loadPlaylist(screen, "{\"url\":\"http://localhost/stream\",\"type\":\"STREAM\","
                + "\"title\":\"Radio\",\"description\":\"\"}");
        Host.chooseFromContextMenu(screen, 0, 3);
        assertEquals("A live stream can't be set as the alarm sound",
                ShadowToast.getTextOfLatestToast());
        // Neither refusal starts a service.
        assertNull(shadowOf(screen.getApplication()).peekNextStartedService());
    }

    @Test
    public void aFailedCopyLeavesNoSoundInTheMediaStore() throws Exception {
        try (ListServer server = new ListServer()) {
            // The server has no /gone.mp3, so downloading the track for the copy fails.
            host.loadPlaylist(screen, "{\"url\":\"" + server.url("/gone.mp3")
                    + "\",\"type\":\"FILE\",\"title\":\"Gone\",\"description\":\"\"}");
            assertTrue(Host.chooseFromContextMenu(screen, 0, 2));
            host.settle();
        }
        // After the failed copy the notification default stays unset and the media store holds no
        // rows.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen,
                RingtoneManager.TYPE_NOTIFICATION));
        try (Cursor cursor = screen.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }
}
