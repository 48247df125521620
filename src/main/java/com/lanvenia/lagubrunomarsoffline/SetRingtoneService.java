/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent reads the track,
 * folder and sound type from the intent. setSound copies the audio into the public directory for
 * that type, inserts it into the media store and sets it as the default. The outcome goes out both
 * as a local broadcast and as a toast, and any IOException or RuntimeException along the way
 * becomes the error broadcast instead.
 */
package com.lanvenia.lagubrunomarsoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the shared sounds directory of a sound type, registers it with the media
 * store and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.lanvenia.lagubrunomarsoffline.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";
    public static final String EXTRA_URI = PREFIX + "URI";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra the track becomes the ringtone; any type other than alarm or
        // notification is also named and filed as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        Intent result;
        String message;
        try {
            Uri uri = setSound(item, folder, type);
            result = new Intent(BROADCAST_RINGTONE_SET).putExtra(EXTRA_URI, uri.toString());
            message = getString(R.string.sound_set, typeName);
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null exception message into the text "null" rather than a
            // missing extra.
            result = new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
            message = getString(R.string.unable_to_set_sound, typeName);
        }
        // Both outcomes carry the sound type, so receivers can tell which kind of sound was meant.
        result.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        showToast(message);
    }

    /** Tells the user the outcome; a toast is shown from the main thread. */
    private void showToast(final String message) {
        // onHandleIntent runs off the main thread, so the toast is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // The file takes the last path segment of the track's URI, so "music/song.mp3" gives
        // "song.mp3"; a URI ending in '/' falls back to the title. An existing file of that name
        // is overwritten.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        File file = new File(dir, name.length() > 0 ? name : item.title);
        // Asset tracks are named relative to the list's folder: folder "Audio630070" and URI
        // "song.mp3" open "Audio630070/song.mp3". Other tracks are read from their URL and ignore
        // this path.
        String assetPath = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
        try (InputStream in = item.isAsset() ? getAssets().open(assetPath) : new URL(item.uri).openStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n);
            }
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The type is chosen by extension alone, so anything not ending in ".mp3" is registered as
        // Ogg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith(".mp3") ? "audio/mpeg" : "audio/ogg");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        // When the provider refuses the insert it returns null, and that becomes an IOException so
        // the caller reports failure.
        if (uri == null) {
            throw new IOException("The media store did not take " + file);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }
}
