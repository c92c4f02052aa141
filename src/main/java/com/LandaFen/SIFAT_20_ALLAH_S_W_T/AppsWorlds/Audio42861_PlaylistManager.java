/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and records each step as a PlaylistStatus in private shared preferences so other components can
 * query progress through the static isLoading, isSaving and isExpanding helpers. A load reads a
 * Playlist.Store from a file and rejects it if the read failed or the data is too old; on success
 * it caches the playlist in the static currentPlaylist and broadcasts it. An expand builds a new
 * playlist from the cached one plus four resource string arrays, and can then save it. A cancel
 * intent is handled in onStartCommand on the main thread, which sets the volatile flags that the
 * worker reads. Every outcome goes out as a local broadcast carrying the filename, the playlist id
 * or the status name.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on its worker thread
 * and reports the results through local broadcasts.
 */
public class Audio42861_PlaylistManager extends IntentService {
    /**
     * Prefix for the request actions; getActionPrefix exposes it, and the broadcast actions below
     * add "broadcast." to it.
     */
    private static final String ACTION_BASE = "com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.Audio42861.PlaylistManager.";
    private static final String ACTION_BROADCAST_BASE = ACTION_BASE + "broadcast.";
    /** Name of the shared preferences that hold the last status. */
    private static final String PREFS_NAME = "com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.Audio42861.PlaylistManager";
    /** Intent Action to load a playlist from a persisted file. */
    private static final String ACTION_LOAD =
            ACTION_BASE + "action.LOAD";
    /** Intent Action to expand a playlist with tracks from resource arrays. */
    private static final String ACTION_EXPAND =
            ACTION_BASE + "action.EXPAND";
    /** Intent Action to save a playlist to persistent storage. */
    private static final String ACTION_SAVE =
            ACTION_BASE + "action.SAVE";
    /** Intent Action to cancel the current operation. */
    private static final String ACTION_CANCEL =
            ACTION_BASE + "action.CANCEL";
    /**
     * Success broadcasts, sent through the LocalBroadcastManager with CATEGORY_DEFAULT, so
     * receivers must register locally for these exact strings.
     */
    protected static final String ACTION_PLAYLIST_LOADED =
            ACTION_BROADCAST_BASE + "PLAYLIST_LOADED";
    protected static final String ACTION_PLAYLIST_SAVED =
            ACTION_BROADCAST_BASE + "PLAYLIST_SAVED";
    protected static final String ACTION_PLAYLIST_EXPANDED =
            ACTION_BROADCAST_BASE + "PLAYLIST_EXPANDED";
    /** Where Playlist-related operations resulted in an error. */
    public static final String ACTION_ERROR =
            ACTION_BROADCAST_BASE + "ERROR";
    /** Where a load request finished without a playlist. */
    protected static final String ACTION_PLAYLIST_NOT_LOADED =
            ACTION_BROADCAST_BASE + "PLAYLIST_NOT_LOADED";

    /**
     * Extras use their own prefix, not ACTION_BASE, so receivers must read keys through these
     * constants rather than build them from getActionPrefix.
     */
    private static final String EXTRA_BASE = "com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.PlaylistManager.extra.";
    protected static final String EXTRA_FILENAME =
            EXTRA_BASE + "FILENAME";
    protected static final String EXTRA_PLAYLIST_ID =
            EXTRA_BASE + "PLAYLIST_ID";
    protected static final String EXTRA_FILES_RES_ID =
            EXTRA_BASE + "FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID =
            EXTRA_BASE + "TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_BASE + "TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_STATUS =
            EXTRA_BASE + "STATUS";
    /** Specifies how long to use a playlist file before treating it as stale. */
    protected static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_BASE + "MAX_AGE_MILLISECS";
    /** Default maximum age we'll allow a cached playlist to be - 24 hours. */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Single preferences key under which setStatus stores the enum name and loadStatus reads it
     * back.
     */
    private static final String STATUS = "STATUS";

    /**
     * Static so it outlives each service instance within the process; broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setCurrentPlaylist write it, while expand and save read it.
     */
    private static Playlist currentPlaylist; // cached version of the in-memory (static) playlist
    /**
     * In-memory copy of the last setStatus value; onDestroy and the error and not-loaded
     * broadcasts read it, so it must be set before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Sends local broadcasts about playlist operations. */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set from onStartCommand on the main thread and read on the worker, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so onStartCommand and onDestroy can cancel the running store or builder from
     * another thread.
     */
    private volatile Playlist.Store loader;
    private volatile Playlist.Builder builder;

    public Audio42861_PlaylistManager() {
        // A name is required to set up the worker thread!
        super("Audio42861_PlaylistManager");
    }

    /**
     * Builds a load request that never treats the file as stale, because loadPlaylist skips the
     * age check when the maximum age is not positive.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
            new Intent(ACTION_LOAD, null, context, Audio42861_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the staleness check
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Returns UNKNOWN when the key was never written; a stored name that matches no enum constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Load the playlist from the file. The absence of the file is not usually considered an error,
     * the app just won't have the playlist ready (yet).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns a playlist only when the store loaded, was not cancelled and is fresh enough;
        // every other path sets a status and returns null.
        loader = new Playlist.Store();
        if (loader != null) {
            Playlist playlist = null;
            try {
                // Time is taken before the read, so time spent loading does not add to the
                // computed age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the playlist was cancelled part-way through we will have loaded nothing
                if (loader.isCancelled()) {
                    return null;
                }
                if (loader.state == Playlist.Store.State.FAILED) {
                    // Load did not complete
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Example: with the 24-hour default of 86,400,000 ms and a file stamped 25 hours
                // ago, the age is 90,000,000 ms, so the result is STALE; a timestamp in the future
                // gives a negative age and is also STALE.
                long ageMillisecs = now - loader.timestampMillis;
                if (maxAgeMillisecs > 0
                    && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Only a fresh load reaches here: it sets FRESH and hands the playlist to
                // AudioService before returning it.
                playlist = new Playlist(loader, this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        }
        return null;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise
     * status goes SAVING, then SAVED or ERROR_SAVING, each with its broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return; // can't save what doesn't exist, or to a missing filename
        }
        setStatus(PlaylistStatus.SAVING);
        // Assigned to the shared loader field while status is SAVING, which makes onDestroy leave
        // it uncancelled.
        loader = new Playlist.Store(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Updates the field and the preferences together; commit writes synchronously, so a loadStatus
     * call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        // EXPANDING counts as loading in isLoading and as saving in isSaving, so callers polling
        // either see an expand as busy.
        return loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Includes the current status name so receivers can tell which operation failed; a null
     * filename or playlist id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; IntentService calls onCreate before it delivers
        // intents to onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop an unfinished load unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            if (loader != null
                && (loader.state == Playlist.Store.State.PENDING
                    || loader.state == Playlist.Store.State.RUNNING)) {
                loader.state = Playlist.Store.State.CANCELLED;
            }
        }
        if (builder != null
            && (builder.state == Playlist.Builder.State.PENDING
                || builder.state == Playlist.Builder.State.RUNNING)) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 hours when the extra is absent; createLoadIntent passes 0, which
                // turns the check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Only handle Intent completion if we actually finished
                    if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (builder != null && builder.isCancelled())) {
                        // Cancellation outranks any result, so even a loaded playlist is reported
                        // as CANCELLED_LOADING through an error broadcast and is not cached.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        // If we have a playlist, notify the world about it
                        if (playlist != null) {
                            // This broadcast also stores the playlist in currentPlaylist, so the
                            // cache changes only on a successful, uncancelled load.
                            broadcastPlaylistLoaded(filename, playlist);
                        }
                        return;
                    }
                    // No new playlist, but notify about the miss anyway.
                    broadcastPlaylistNotLoaded(filename);
                    return;
                }
                // Couldn't load something with no filename to load it from.
                setStatus(PlaylistStatus.ERROR_LOADING);
                // Reached only for a null or empty filename.
                broadcastError(filename, null);
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a cached playlist; without one the request fails with
                // ERROR_EXPANDING and an error broadcast carrying neither filename nor id.
                Playlist seed = currentPlaylist;
                if (seed == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = seed.playlistId;
                // All four array ids must be supplied, because a missing extra leaves 0, which
                // getStringArray cannot resolve.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the boolean extra and a filename that is not the empty string; a
                // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, seed.playlistId);
                } else if (seed != null) {
                    final Resources resources = getResources();
                    // The only source of new tracks is resource arrays
                    if (resources != null) {
                        // The new playlist keeps the seed's id and name, and takes its title,
                        // description, folder name and track types before the resource arrays are
                        // applied.
                        builder = new Playlist.Builder(seed.playlistId, seed.name);
                        if (builder != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            builder.title = seed.title;
                            builder.description = seed.description;
                            builder.folderName = seed.folderName;
                            builder.trackTypes = seed.trackTypes;
                            playlist = builder
                                    .setResources(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Checked after build, so a cancel that arrives during building wins over a built
                // playlist.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the seed, while the broadcast makes the new playlist
                    // current and sends its id; only after that does the optional save run.
                    AudioService.onPlaylistExpanded(seed);

                    if (playlist != null) {
                        broadcastPlaylistExpanded(seed, playlist);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is cached, so a save with nothing loaded or expanded
                // fails with ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
                return;
            }
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates the cache before sending, so receivers that call getCurrentPlaylist during the
     * broadcast get the new playlist.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Only the new playlist's id is put in the intent.
     */
    private void broadcastPlaylistExpanded(Playlist seed, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches work already
        // running on the worker; the intent still goes to super and onHandleIntent then returns
        // for it without doing anything.
        if (intent != null
            && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.Store.State.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
