/*
 * Serialises the map registered with AudioCacheService under the filename extra and writes it to
 * that private file, replacing what was there. A local broadcast whose action ends in SAVED or
 * ERROR then reports the result with the file name.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** Writes the registered cache of a file name to that file in the app's files. */
public class AudioCacheSaver extends IntentService {
    /**
     * Also read by AudioCacheLoader to find the file name in its intents.
     */
    static final String EXTRA_FILENAME = "com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "SAVED";
        try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            out.write(AudioCacheService.getCache(filename).toJson().toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename));
    }
}
