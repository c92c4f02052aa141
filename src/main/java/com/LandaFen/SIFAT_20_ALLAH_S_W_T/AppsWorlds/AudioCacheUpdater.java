/*
 * Marks one key as downloaded and kept, with its file path, in the cache file named by the intent.
 * The map comes from AudioCacheService when registered, otherwise from the file, otherwise a new
 * empty one, and the whole map is then written back. A local broadcast ending in SAVED or ERROR
 * reports the result and repeats every incoming extra.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** Records a finished download in a cache file that is not the current one. */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    // A map read here from disk is updated and written but not registered with
                    // AudioCacheService.
                    cache = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is no error: the first update creates it with this single
                    // entry.
                    cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                }
            }
            // Each of these setters creates the entry on first use, so the key need not be in the
            // map beforehand.
            cache.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            cache.setCached(key, true);
            cache.setCacheState(key, CacheItem.CacheState.DOWNLOADED);
            // The file is reopened in private mode, so its old content is replaced by the full
            // updated map.
            try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                out.write(cache.toJson().toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
