/*
 * On its worker thread, reads the JSON cache file named by the filename extra from the app's
 * private files and registers it with AudioCacheService, or merges it into a map already
 * registered under that name. It then sends a local broadcast whose action ends in LOADED,
 * FILE_NOT_FOUND or ERROR and which carries all the incoming extras.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.InputStream;

/** Reads a cache file of the app's files and registers the cache under its file name. */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap read(android.content.Context context, String filename) throws Exception {
        try (InputStream in = context.openFileInput(filename)) {
            // The whole file is decoded as UTF-8 JSON; malformed content throws JSONException,
            // which onHandleIntent reports as ERROR.
            return AudioCacheMap.fromJson(new JSONObject(new String(FileUtils.readBytes(in, 0), "UTF-8")));
        }
    }

    @Override protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheMap loaded = read(this, filename);
            AudioCacheMap registered = AudioCacheService.getCache(filename);
            // Merging keeps the entries already in memory, so for a URI in both maps the
            // registered item wins over the file's copy.
            if (registered != null)
                registered.mergeFrom(loaded);
            else
                AudioCacheService.registerCache(filename, loaded);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
