/*
 * Drives the Audio630070 screen's long-press menu to set a track as the ringtone, the notification
 * sound or the alarm sound. A small content provider is registered under the media store authority
 * and keeps every inserted row in a map, so the tests can read back the path and title the app
 * inserted. The tests set the write-settings app-op and the storage permission, then check the
 * file copied to the public directory, the default URI that RingtoneManager holds, and the toast.
 * Other cases cover the confirm-and-settings round trip, a denied permission, a failed download, a
 * live stream and missing storage.
 */
package com.lanvenia.lagubrunomarsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** Setting a track as ringtone, notification or alarm sound from the long-press menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    Host host;
    Audio630070 a;
    MediaStoreProvider media;

    /** The host's media store: keeps what is inserted and tells its type. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Keyed by the row URI that insert returns.
         */
        final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids count up with each insert, so the first row inserted under a table URI gets id
            // 1.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, values);
            return row;
        }

        @Override
        public String getType(Uri uri) {
            // Only inserted rows have a type, taken from their MIME_TYPE column; any other URI
            // gives null.
            return rows.containsKey(uri) ? rows.get(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Queries, updates and deletes do nothing; the tests read rows straight from the map
            // instead.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        AudioServiceTest.registerMedia();
        // Storage is mounted before launch; one test later removes it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        // Registered before the activity is launched, so the app's inserts reach this provider.
        media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        a = host.launch(Audio630070.class).get();
        // Write-settings is allowed by default; the permission test withdraws it with
        // MODE_ERRORED.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
    }

    private void allowWriteSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this process's uid and this package.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    private void choose(int index, int titleId) {
        a.onContextItemSelected(Audio630070Test.contextItem(a, index, titleId));
        // Settling after each choice lets the copy, the insert and the toast finish before the
        // checks.
        host.settle();
    }

    private void assertDefault(int type, String dir) {
        // track2.ogg is the file behind row 1, so it is the name of the copy.
        File copied = new File(Environment.getExternalStoragePublicDirectory(dir), "track2.ogg");
        assertTrue(copied.length() > 0);
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // The default URI must point at the inserted row whose DATA column is the copy's absolute
        // path.
        assertEquals(copied.getAbsolutePath(), media.rows.get(uri).getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Track 2", media.rows.get(uri).getAsString(MediaStore.MediaColumns.TITLE));
    }

    @Test
    public void eachSoundTypeBecomesTheCopiedTrack() {
        // The storage permission is granted first, so no permission request interrupts the three
        // choices.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each choice, in turn, sets one sound type to the same track and shows its own toast.
        choose(1, R.string.audio_context_menu_ringtone);
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
        assertEquals("The ringtone is set", ShadowToast.getTextOfLatestToast());
        choose(1, R.string.audio_context_menu_notification_sound);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
        assertEquals("The notification sound is set", ShadowToast.getTextOfLatestToast());
        choose(1, R.string.audio_context_menu_alarm_sound);
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
        assertEquals("The alarm sound is set", ShadowToast.getTextOfLatestToast());
    }

    /** The system's answer to the last permission request, delivered as the framework does. */
    private void answerPermissionRequest(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // The framework clears this flag when it delivers a result; left set, the activity would
        // treat the next request as one still in progress.
        ReflectionHelpers.setField(a, "mHasCurrentPermissionsRequest", false);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    @Test
    public void permissionsAreAskedForAndTheRequestResumes() {
        // With the app-op refused, choosing a sound first shows a confirmation dialog.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(1, R.string.audio_context_menu_alarm_sound);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming opens the system's write-settings screen for a result.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Coming back from settings with the app-op now allowed makes the activity request the
        // storage permission next.
        a.onActivityResult(Audio630070.PERMISSION_REQUEST_SETTINGS_HACK, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        host.settle();
        // With the permission denied, the alarm sound stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

        // Choosing again repeats the permission request; granting it resumes the pending request
        // and sets the alarm sound.
        choose(1, R.string.audio_context_menu_alarm_sound);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        host.settle();
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
    }

    @Test
    public void aLiveStreamOrMissingStorageIsRefused() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try (TestServer server = new TestServer()) {
            // Item 3 is pointed at a path the empty server does not serve, so the download fails
            // and the ringtone is not set.
            Audio630070_PlaylistManager.getCurrentPlaylist().getItem(3).uri = server.url("/missing.mp3");
            choose(3, R.string.audio_context_menu_ringtone);
            assertEquals("Unable to set the ringtone", ShadowToast.getTextOfLatestToast());
        }
        // Item 4 is a live stream, which is refused with its own toast.
        choose(4, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        // With storage removed, the request fails and the toast names the missing external
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(1, R.string.audio_context_menu_notification_sound);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
