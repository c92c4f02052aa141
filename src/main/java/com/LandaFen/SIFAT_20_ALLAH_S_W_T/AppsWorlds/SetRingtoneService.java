/*
 * Handles one request per intent. It creates a media store entry for the track in the directory
 * that matches the sound type, copies the track's bytes into it from an asset or a URL, and makes
 * that entry the default sound of the type. The outcome goes out as a local broadcast whose action
 * ends in RINGTONE_SET, or in ERROR after any exception.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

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
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/** Copies a track to external storage, adds it to the media store and sets it as a system sound. */
public class SetRingtoneService extends IntentService {
    private static final String BASE = "com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(BASE + "AUDIO_ITEM");
        String folder = intent.getStringExtra(BASE + "AUDIO_FOLDER");
        // The type defaults to ringtone when the extra is absent.
        int type = intent.getIntExtra(BASE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            // TYPE_RINGTONE maps to Ringtones, TYPE_ALARM to Alarms, and any other type, such as
            // TYPE_NOTIFICATION, to Notifications.
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_NOTIFICATIONS;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, AudioItem.getFileName(item.uri));
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The flags mark only the matching role; a type other than the three leaves all of
            // them false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            OutputStream target;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 the media store writes the file in the directory it is given.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                target = getContentResolver().openOutputStream(uri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, AudioItem.getFileName(item.uri));
                // Before Android 10, the entry records the file's absolute path and the bytes are
                // written to that file directly.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                target = new FileOutputStream(file);
            }
            // Asset tracks live under the optional folder, so folder "audio" and uri "a.mp3" open
            // "audio/a.mp3".
            String asset = folder != null && !folder.isEmpty() ? folder + '/' + item.uri : item.uri;
            // Non-asset tracks are read from their URI as a URL. The try closes both streams,
            // including the media store or file output.
            try (InputStream in = item.isAsset() ? getAssets().open(asset) : new URL(item.uri).openStream();
                 OutputStream out = target) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
            }
            // Runs only after the copy completes. Changing a system sound needs the WRITE_SETTINGS
            // permission, and a refusal is caught as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BASE + result).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
