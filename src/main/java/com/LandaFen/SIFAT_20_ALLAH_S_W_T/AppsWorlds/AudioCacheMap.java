/*
 * Holds cache entries per URI in a concurrent map and derives file locations in an AudioCache
 * directory on external storage from each URI's last path segment. Every setter creates the entry
 * on first use, so one set call is enough to make a URI count as ready; isCached also needs the
 * keep flag. Each state change is passed to the optional status listener. The map is written to
 * and read from JSON by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, and mergeFrom
 * folds a loaded map into a registered one.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Cache entries by the URI of the remote file, with the files in one directory. */
public class AudioCacheMap {
    interface CacheDeleteListener {
        void onDeleted(String fromUri, String path, boolean deleted);
    }

    /**
     * Shared instance with a zero maximum size and no delete listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    final int maxSize;
    CacheDeleteListener deleteListener;
    CacheEventListener.CacheStatusListener statusListener;
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(int maxSize, CacheDeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the item held in the map, adding a default one if absent, so callers change the
     * stored item in place.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    boolean isReady(String uri) {
        return uri != null && items.containsKey(uri);
    }

    boolean isCached(String uri) {
        return isReady(uri) && items.get(uri).keep;
    }

    CacheItem getItem(String uri) {
        CacheItem item = uri == null ? null : items.get(uri);
        // A null or unknown URI falls back to CacheItem.empty() in place of a missing map entry.
        return item == null ? CacheItem.empty() : item;
    }

    CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).status;
    }

    void setCacheState(String uri, CacheItem.CacheState state) {
        entry(uri).status = state;
        // The listener hears every state set, including one that repeats the current state.
        if (statusListener != null)
            statusListener.onStatusChanged(uri, state);
    }

    void setCached(String uri, boolean keep) {
        entry(uri).keep = keep;
    }

    void setFileLength(String uri, int length) {
        entry(uri).fileLength = length;
    }

    void setFileLengthAndStatus(String uri, int length, CacheItem.CacheState state) {
        setFileLength(uri, length);
        setCacheState(uri, state);
    }

    String getCacheDirectory() {
        // The directory is AudioCache directly under the external storage root, whatever the URI.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /** A path in the cache directory named after the URI's file name. */
    String createPath(String uri) {
        // For example a URI ending in /a/b.mp3 maps to AudioCache/b.mp3, so two URIs with the same
        // last segment get the same path.
        return new File(getCacheDirectory(), AudioItem.getFileName(uri)).getPath();
    }

    /** The path of the file of a URI, or of a file name, in the cache directory. */
    String getPath(String uri) {
        return createPath(uri);
    }

    void setPath(String uri, String path) {
        entry(uri).fileName = path;
    }

    String getTempPath(String uri) {
        // Adds .part to the final path, so a partial file never has the finished file's name.
        return getPath(uri) + ".part";
    }

    /** Adds the entries of the other map that this one does not hold. */
    void mergeFrom(AudioCacheMap other) {
        // For a URI in both maps this map's item stays; the other map's items are added by
        // reference, so later changes through either map reach the same object.
        for (Map.Entry<String, CacheItem> e : other.items.entrySet())
            if (!items.containsKey(e.getKey()))
                items.put(e.getKey(), e.getValue());
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            // Status is stored by its enum name, so renaming a CacheState constant makes older
            // files fail valueOf when loaded.
            json.put(e.getKey(), new JSONObject().put("keep", item.keep).put("status", item.status.name())
                    .put("file", item.fileName).put("length", item.fileLength));
        }
        return json;
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        // A loaded map takes the current maximum size from AudioCacheService rather than a stored
        // one, and has no delete listener.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject o = json.getJSONObject(key);
            CacheItem item = map.entry(key);
            // getBoolean, getString and getInt throw JSONException for a missing or mistyped
            // field, which stops the whole load.
            item.keep = o.getBoolean("keep");
            item.status = CacheItem.CacheState.valueOf(o.getString("status"));
            item.fileName = o.getString("file");
            item.fileLength = o.getInt("length");
        }
        return map;
    }
}
