/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the track, its asset
 * folder and the sound type from the extras, streams the track's bytes into a new MediaStore audio
 * entry flagged for that type, and then points the system default for that type at the entry. On
 * API 29 and up the entry is inserted first and filled through its output stream. Below that, the
 * file is written into the public directory and inserted afterwards by its path. A caught
 * IOException or SecurityException leaves the reply as ERROR, and either reply carries the sound
 * type back.
 */
package com.garlevel.abdulwadood.hanif;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (an asset of AUDIO_FOLDER or a remote file) to external storage, adds it to
 * MediaStore as a ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager type)
 * and makes it that type's default. Broadcasts RINGTONE_SET or ERROR locally.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.garlevel.abdulwadood.hanif.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type defaults to a ringtone, and any value other than notification or alarm is
        // also filed under the ringtones directory.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as the error reply and is replaced only after the default is set, so a caught
        // failure at any step still broadcasts ERROR.
        Intent result = new Intent(ERROR);
        try {
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The stored name is the uri's last path segment, so a uri ending in b.mp3 is saved,
            // listed and typed as b.mp3.
            String name = Uri.parse(item.uri).getLastPathSegment();
            // Assets open by path from the asset root: folder music and uri a.mp3 give
            // music/a.mp3, while a null or empty folder leaves the uri unchanged.
            String asset = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            // guessContentTypeFromName gives null for names it can't map, and MediaStore then gets
            // audio/mpeg.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // Exactly one of the three sound flags is true, matching the directory chosen above,
            // and the entry is not marked as music.
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = null;
            // Local tracks come from the APK's assets and others from a URL stream of their uri.
            // Try-with-resources closes the input on success and on failure alike.
            try (InputStream in = item.isLocal() ? getAssets().open(asset) : new URL(item.uri).openStream()) {
                OutputStream out;
                File file = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From Android 10 MediaStore places the file and hands out a stream to fill it.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    out = uri != null ? getContentResolver().openOutputStream(uri) : null;
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    dir.mkdirs();
                    file = new File(dir, name);
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    out = new FileOutputStream(file);
                }
                // Only the API 29 branch can get here with no stream, when the insert or
                // openOutputStream gave null.
                if (out == null) throw new IOException("MediaStore did not take " + name);
                // The output is closed before the older-API insert below, so the file is complete
                // before MediaStore is told about it.
                try (OutputStream o = out) {
                    byte[] buffer = new byte[8192];
                    // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
                    for (int n; (n = in.read(buffer)) != -1; ) o.write(buffer, 0, n);
                }
                // Below API 29 the entry is created only now, from the finished file's path stored
                // in DATA.
                if (file != null) uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (uri == null) throw new IOException("MediaStore did not take " + name);
            // Writing the default needs the WRITE_SETTINGS grant. Without it this throws
            // SecurityException, which is caught and answered with ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(RINGTONE_SET);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        // LocalBroadcastManager requires a filter to list every category of the intent, so
        // receivers must include the default category to get either reply.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
