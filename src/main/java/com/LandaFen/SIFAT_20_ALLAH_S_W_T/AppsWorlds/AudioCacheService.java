package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Android service that owns the current AudioCacheMap and runs the download, save and load
 * workflows for it. It listens to local broadcasts from FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater, and reports its own results as local AudioCache
 * broadcasts.
 */
public class AudioCacheService extends Service implements CacheEventListener {
    // region Registry
    /**
     * Registry that maps cache IDs to registered AudioCacheMap objects.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Registers the given AudioCacheMap object and associates it with a particular filename
     * @param filename Filename of the file related to the given AudioCacheMap
     * @param cache AudioCacheMap related to the given filename, or null if it is being unregistered
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        // Null or empty filenames are ignored, so they can never become registry keys.
        if (filename != null && filename.length() > 0) {
            // The registry is static and created on first registration, so caches outlive any
            // single service instance. It is a ConcurrentHashMap because other components look
            // caches up by filename.
            if (cacheRegistry == null) {
                // Create new registry, if necessary
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                // Passing a null cache is the way to unregister, because ConcurrentHashMap does
                // not accept null values.
                if (cache != null) {
                    // If a cache is passed, add it to the registry
                    cacheRegistry.put(filename, cache);
                } else {
                    // If null is passed, remove the registered cache
                    cacheRegistry.remove(filename);
                }
            }
        }
    } // registerCache

    /**
     * Gets the AudioCacheMap object associated with the given filename
     * @param filename Filename associated with the AudioCacheMap to get/return
     * @return AudioCacheMap object associated with the given filename, or null if none
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            // Before the first registration the registry is still null, so lookups return null
            // rather than throwing.
            if (cacheRegistry != null) {
                return cacheRegistry.get(filename);
            }
        }
        return null;
    } // getCache
    // endregion Registry

    // region Current cache
    /**
     * Filename of the file related to the current AudioCacheMap object
     */
    String currentFilename = "";

    /**
     * @return Size passed to each new AudioCacheMap object
     */
    static int getMaxCacheSize() {
        // Every AudioCacheMap created here gets this capacity of 1024.
        return 1024;
    }
    // endregion Current cache

    // region Event Listener
    /**
     * Listener that receives the status changes of cache items
     */
    private CacheEventListener.CacheStatusListener statusListener;
    // endregion Event Listener

    // region Delete listener
    /**
     * Receives notification that a deletion from the cache was completed
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = (fromUri, path, deleted) -> {
        // This listener is handed to every cache the service creates or adopts, so deletes started
        // by the map itself are reported the same way as deletes started by deleteItem.
        if (deleted) {
            broadcastDeleted(fromUri, path);
        } else {
            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
        }
    };
    // endregion Delete listener

    /**
     * Current AudioCacheMap object
     */
    AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(),
                                                   deleteListener);

    // region Status broadcaster
    /**
     * Broadcasts changes in the status of a cache item
     */
    private CacheEventListener.CacheStatusListener statusBroadcaster = (String fileName, CacheItem.CacheState state) -> {
        // Broadcast the state change
        this.lastTimestamp = System.currentTimeMillis();
        // Every status change also updates lastTimestamp. Once lastTimestamp is later than
        // lastSaveTime, hasUnsavedChanges reports true and saveIfNeeded will start a save.
        Intent intent = new Intent();
        intent.setAction("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.STATUS", state.name());
        intent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.FILE", fileName);
        this.localBroadcaster.sendBroadcast(intent);

        // Raise an event
        if (statusListener != null) {
            // The local broadcast is sent first, then the optional in-process listener is called.
            statusListener.onStatusChanged(fileName, state);
        }
    };
    // endregion Status broadcaster

    // region Broadcast receivers

    // region FileDownloader broadcast

    /**
     * Receives broadcasts from the FileDownloader service indicating the status of its downloads
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * All receivers here are registered with LocalBroadcastManager, so onReceive runs on the
         * main thread. That is why the counters and sets below are used without locking.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Get the cache filename extra
            String filename = intent.getStringExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.AUDIO_CACHE_FILENAME");
            // "current" means the download was started for the cache that is current now. When it
            // is false, the item is handled only if the current cache already knows its URI as
            // ready.
            boolean current = (filename != null && filename.equals(currentFilename));

            // If FileDownloader downloading, try to update cache status
            if ("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Get the URI of the item being downloaded; quit if not valid
                String fromUri = intent.getStringExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Downloads for a foreign cache are only reflected here when the current cache
                    // already holds the URI.
                    if (current || currentCache.isReady(fromUri)) {
                        // Set the item status to downloading
                        String path = intent.getStringExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.TO_PATH");
                        // The URI is tracked as pending so that the later DOWNLOADED, CANCELLED or
                        // ERROR event counts it down.
                        currentCache.setCacheState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        trackDownload(fromUri);

                        // Broadcast an event to UI, if it's listening
                        broadcastDownloading(fromUri, path);
                    }
                }
            }

            // If the FileDownloader reports a successful download, update the cache
            if ("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Get the URI of the item being downloaded; quit if not valid
                String fromUri = intent.getStringExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || currentCache.isReady(fromUri)) {
                        // Mark the item as cached and downloaded
                        String path = intent.getStringExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.TO_PATH");
                        // The item is marked kept before its state becomes DOWNLOADED, so
                        // listeners reacting to the state change see it as cached.
                        currentCache.setCached(fromUri, true);
                        currentCache.setCacheState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Autoplay, if needed
                        if (intent.getBooleanExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.AUTOPLAY", false)) {
                            // Get an autoplay Pending Intent, if needed
                            PendingIntent autoplayPendingIntent =
                                intent.getParcelableExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.AUTOPLAY_INTENT");
                            // If the autoplay PendingIntent was already cancelled, it is skipped
                            // silently and the rest of the bookkeeping still runs.
                            if (autoplayPendingIntent != null) {
                                try {
                                    autoplayPendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {}
                            }
                        }

                        // Update the download count, as needed
                        boolean pending = (current || isPendingDownload(fromUri));
                        // The set is set back to null once it is empty; isPendingDownload and
                        // trackDownload both handle the null case.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast that the item was downloaded
                        broadcastDownloaded(fromUri, path);

                        // Count down notifications in progress, as needed
                        if (pending) {
                            // Each pending download holds one unit of activeDownloadCount. At
                            // zero, the cache is saved if it changed and the foreground
                            // notification is removed.
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                // Stop the foreground service
                                activeDownloadCount = 0;
                                saveIfNeeded();
                                stopForeground(true);
                            }
                        }
                    }

                    // When the download belongs to another cache, have AudioCacheUpdater record it
                    if (!current) {
                        String path = intent.getStringExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            path != null && !path.isEmpty()) {
                            // Start the AudioCacheUpdater service
                            Intent updaterIntent = new Intent(
                                "com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras from the downloader are copied, including AUTOPLAY
                                // and AUTOPLAY_INTENT, so autoplay can fire when AudioCacheUpdater
                                // broadcasts SAVED. The explicit extras set afterwards overwrite
                                // any copied values with the same keys.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.AUDIO_CACHE_FILENAME",
                                    filename);
                            updaterIntent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.PATH", path);
                            // It is started as a foreground service so it can run while the app is
                            // in the background on newer Android versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // If the FileDownloader reports that it is in progress, update the service notification
            if ("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Get the URI of the item being downloaded; quit if not valid
                String uri = intent.getStringExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (current || currentCache.isReady(uri)) {
                        // Update the service notification
                        long progress =
                            intent.getLongExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.PROGRESS_BYTES", 0);
                        long max =
                            intent.getLongExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.TO_PATH");
                        String displayName = "";
                        if (path != null) {
                            // This takes the last path segment as the notification text. A forward
                            // slash is tried first, then a backslash; for example "a/b/c.mp3"
                            // becomes "c.mp3". A path with no separator is used whole.
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            displayName = path;
                            if (pos >= 0) {
                                displayName = displayName.substring(pos + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int)max, (int)progress, false)
                                .build();
                        // The same id that startForeground uses, so this call updates the
                        // foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // If the FileDownloader reports that it was cancelled, update the cache status for the
            // item.
            if ("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Get the URI of the item being downloaded; quit if not valid
                String fromUri = intent.getStringExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || currentCache.isReady(fromUri)) {
                        // Update the item status
                        currentCache.setCacheState(fromUri, CacheItem.CacheState.CANCELLED);

                        // Update the download count, as needed
                        if (current || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            // Count down notifications in progress, as needed
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                // Stop the foreground service
                                activeDownloadCount = 0;
                                saveIfNeeded();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // If the FileDownloader reports an error, update the cache status for the item.
            if ("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.FileDownloader.broadcast.ERROR".equals(action)) {
                // Get the URI of the item being downloaded; quit if not valid
                String fromUri = intent.getStringExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || currentCache.isReady(fromUri)) {
                        // Update the item status
                        currentCache.setCacheState(fromUri, CacheItem.CacheState.ERROR);

                        // Broadcast error message, as needed
                        String errorMessage = intent.getStringExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.ERROR_MESSAGE");
                        // A non-empty message from the downloader is forwarded. Otherwise a
                        // generic error with an empty FILE extra is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(errorMessage);
                        } else {
                            broadcastError();
                        }

                        // Update the download count, as needed
                        if (current || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            // Count down notifications in progress, as needed
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                // Stop the foreground service
                                activeDownloadCount = 0;
                                saveIfNeeded();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    } // class FileDownloaderReceiver
    /**
     * Registered in onCreate and unregistered in onDestroy; while it is non-null, it is
     * registered.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Set of the URI's of items that are being downloaded in response to a request from this
     * service.
     */
    private Set<String> pendingDownloads;

    /**
     * Count of active notifications. When the number reaches zero, the foreground service may be
     * stopped
     */
    private int activeDownloadCount;

    /**
     * @return Notification Builder with a download title and action icon.
     */
    @SuppressWarnings("deprecation")
    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is built once and reused, so each caller's setContentText and setProgress
        // values remain on it for the next caller. The channel id "audio_cache" must match the
        // channel created in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    } // getNotificationBuilder
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Notification Manager used to update notifications when downloading is in progress
     */
    private NotificationManager notificationManager;

    /**
     * Records the given URI as a pending download
     */
    private void trackDownload(String fromUri) {
        if (pendingDownloads == null) {
            // ArraySet keeps the memory cost low for the handful of URIs expected to be in flight
            // at once.
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    } // trackDownload

    /**
     * Determines whether the given URI is related to a pending download
     * @param fromUri URI of a file to be downloaded
     * @return True if the URI is for a file that has or will be downloaded
     */
    final boolean isPendingDownload(String fromUri) {
        // Returns false for a null URI and while no download is tracked.
        return (pendingDownloads != null &&
                fromUri != null && pendingDownloads.contains(fromUri));
    } // isPendingDownload
    // endregion FileDownloader broadcast

    // region AudioCacheUpdater broadcasts

    /**
     * Receives broadcasts from AudioCacheUpdater service indicating the status of the updates
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action of the given intent
            String action = intent.getAction();

            // If AudioCacheUpdater saved the item, handle the event
            if ("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Get the URI of the item being downloaded; quit if not valid
                String fromUri = intent.getStringExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Autoplay, if needed
                    String path = intent.getStringExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // Get an autoplay Pending Intent, if needed
                        PendingIntent autoplayPendingIntent =
                            intent.getParcelableExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.AUTOPLAY_INTENT");
                        if (autoplayPendingIntent != null) {
                            try {
                                autoplayPendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }

                    // When this service is the initiator, also count down the download
                    if (isPendingDownload(fromUri)) {
                        // Remove the item as a pending download
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast an item downloaded event
                        broadcastDownloaded(fromUri, path);

                        // Count down notifications in progress, as needed
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            // Stop the foreground service
                            activeDownloadCount = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    } else {
                        // Broadcast an item downloaded event
                        broadcastDownloaded(fromUri, path);
                    }
                }
            } else if ("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // If processing a pending download, clean up as needed
                String fromUri = intent.getStringExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // When this service is the initiator, count down notifications in progress
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            // Stop the foreground service
                            activeDownloadCount = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // If processing a pending download, clean up as needed
                String fromUri = intent.getStringExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // When this service is the initiator, count down notifications in progress
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            // Stop the foreground service
                            activeDownloadCount = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
        } // onReceive
    } // AudioCacheUpdaterReceiver
    private AudioCacheUpdaterReceiver updaterReceiver;
    // endregion AudioCacheUpdater broadcasts

    // region AudioCacheSaver broadcasts

    /**
     * Receives broadcasts from the AudioCacheSaver, indicating that the current state of the audio
     * cache was saved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If the save of the cache has successfully completed, handle the event
            if ("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.FILENAME");
                // Events for any save other than the one in progress are ignored. savingFilename
                // is cleared before a queued load starts, so the service is no longer considered
                // saving when that load begins.
                if (filename != null && filename.equals(savingFilename)) {
                    // Record the save time
                    lastSaveTime = System.currentTimeMillis();

                    // Broadcast that the cache was saved
                    broadcastSaved(filename);

                    // If another cache is waiting to be loaded, start loading it
                    savingFilename = "";
                    // A load queued behind a save starts only after that save ends, whether it
                    // succeeded, was cancelled or failed.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // Start loading the next file
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Broadcast that the save was cancelled
                String filename = intent.getStringExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    // If another cache is waiting to be loaded, start loading it
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // Start loading the next file
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Broadcast the error
                String filename = intent.getStringExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();

                    // If another cache is waiting to be loaded, start loading it
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // Start loading the next file
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    } // class AudioCacheSaverReceiver
    private AudioCacheSaverReceiver saverReceiver;
    // endregion AudioCacheSaver broadcasts

    // region AudioCacheLoader broadcasts

    /**
     * Receives broadcasts from AudioCacheLoader, indicating that a cache was loaded, was not
     * found, was cancelled, or resulted in an error.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If the load of a cache has successfully completed, handle the event
            if ("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    // Get the flag to merge and delete the audio cache file
                    boolean mergeAndDelete =
                        intent.getBooleanExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge-and-delete only applies to a cache file other than the current
                        // one. The loaded map must already be registered under that filename, or
                        // nothing happens.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {

                            // Make the loaded cache current, merging in the data of the old
                            // current cache; nothing is done if the loaded cache isn't registered
                            AudioCacheMap merged = getCache(filename);
                            if (merged != null) {
                                if (merged != null) {
                                    // Initialize its listeners
                                    merged.deleteListener = deleteListener;
                                    // The adopted map takes over this service's listeners, so its
                                    // changes are broadcast and its deletes are reported.
                                    merged.statusListener = statusBroadcaster;

                                    // Set the current cache; if it's different, merge data from the
                                    // old cache
                                    if (merged != currentCache && currentCache != null) {
                                        // The old current cache's data is merged into the loaded
                                        // map before the loaded map replaces it.
                                        merged.mergeFrom(currentCache);
                                    }
                                    currentCache = merged;

                                    // Register merged cache as the current filename
                                    registerCache(currentFilename, currentCache);
                                }

                                // Delete the audio cache file
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The merged file is deleted in the background, and its result
                                    // is ignored. The file is also marked not found and its
                                    // registry entry is removed, so it will not be merged again.
                                    new FileDeleteTask(filesDeleted -> {
                                        // Nothin' more to do here!
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);

                                // Release registered cache
                                if (filename.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                                // The merge counts as a change, so the next saveIfNeeded writes
                                // the merged cache under the current filename.
                                lastTimestamp = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // When the loaded cache is the current one, call selectCache to make it
                        // current, merging in the data of the old current cache
                        if (filename.equals(currentFilename)) {
                            // A normal load is applied only when its file is still the current
                            // one. A load that finishes after another cache was selected is
                            // dropped.
                            selectCache(filename, true);

                            // Clear the queued filename when it is the loaded one
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastTimestamp = System.currentTimeMillis();

                            // Broadcast that the cache was loaded
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Broadcast that the load was cancelled
                String filename = intent.getStringExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.FILENAME");
                // Cancellation is reported only for the load in progress.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // When merging, mark the file as not found; otherwise broadcast an error if the
                // file is the one being loaded
                String filename = intent.getStringExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.FILENAME");
                boolean mergeAndDelete =
                    intent.getBooleanExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.MERGE_AND_DELETE", false);
                // A missing file during merge-and-delete is recorded in preferences and not
                // reported as an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null &&
                        filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Broadcast the error
                String filename = intent.getStringExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.FILENAME");
                boolean mergeAndDelete =
                    intent.getBooleanExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.MERGE_AND_DELETE", false);
                // Errors during merge-and-delete are ignored. Otherwise only the active load
                // reports an error.
                if (!mergeAndDelete) {
                    // Ignore errors when not the cache being loaded
                    if (filename != null &&
                        filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        } // onReceive
    } // class AudioCacheLoaderReceiver
    private AudioCacheLoaderReceiver loaderReceiver;
    // endregion AudioCacheLoader broadcasts
    // endregion Broadcast receivers

    // region Local broadcaster
    /**
     * Broadcast manager used to send status broadcasts to other local components of the app
     */
    LocalBroadcastManager localBroadcaster;
    // endregion Local broadcaster

    // region Processing
    /**
     * Timestamp (in milliseconds) of the last cache status change
     */
    private long lastTimestamp;

    /**
     * Timestamp (in milliseconds) of the last successful save operation
     */
    private long lastSaveTime;

    /**
     * Adds an item with a known file length and status
     * @param fromUri URI of the online audio file
     * @param fileLength Length of the file in bytes
     * @param cacheState Cache status of the file
     */
    public final void setItemSizeAndStatus(String fromUri, int fileLength, CacheItem.CacheState cacheState) {
        // Call setFileLengthAndStatus on the current cache
        if (currentCache != null) {
            currentCache.setFileLengthAndStatus(fromUri, fileLength, cacheState);
        }
    } // setItemSizeAndStatus

    /**
     * Adds an item with a known file length
     * @param fromUri URI of the online audio file
     * @param fileLength Length of the file in bytes
     */
    public final void setItemSize(String fromUri, int fileLength) {
        // Call setFileLength on the current cache
        if (currentCache != null) {
            currentCache.setFileLength(fromUri, fileLength);
        }
    } // setItemSize

    /**
     * Adds an item with a known status
     * @param fromUri URI of the online audio file
     * @param cacheState Cache status of the file
     */
    public final void setItemStatus(String fromUri, CacheItem.CacheState cacheState) {
        // Call setCacheState on the current cache
        if (currentCache != null) {
            currentCache.setCacheState(fromUri, cacheState);
        }
    } // setItemStatus

    /**
     * Downloads the specified file from the web
     * @param fromUri URI of the online audio file
     * @param overwrite True to download the file, even if it is already in the cache
     * @param autoplay True to play the file after it is downloaded
     * @param autoplayIntent Pending intent to send after the download if autoplay is true
     * @return True if the file was submitted successfully for downloading
     */
    public final boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay,
                                PendingIntent autoplayIntent) {

        // Don't download files that are already in the queue
        if (isPendingDownload(fromUri)) {
            return true;
        }

        // Queue the download when there's a current cache and a valid URI
        if (currentCache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // If the file is already cached and is available, no need to download again; unless
                // the caller wants to overwrite it
                if (!overwrite) {
                    if (currentCache.isCached(fromUri)) {
                        String path = currentCache.getPath(fromUri);
                        File file = new File(path);
                        if (file.exists()) {
                            // Make sure the item is marked as READY
                            currentCache.setCacheState(fromUri, CacheItem.CacheState.READY);

                            // Broadcast that the item is already in the cache
                            broadcastAlreadyInCache(fromUri, path);
                            return true;
                        }
                    }
                }

                // When external storage is mounted, try to queue a file download from the web
                if (FileUtils.isExternalStorageMounted()) {
                    // Update the item status to QUEUED before queueing it
                    currentCache.setCacheState(fromUri, CacheItem.CacheState.QUEUED);

                    //--- Set up the FileDownloader intent ---
                    // Make sure cache directory exists
                    File dir = new File(currentCache.getCacheDirectory());
                    dir.mkdirs();

                    // Set file path
                    String tempPath = currentCache.createPath(fromUri);
                    currentCache.setPath(fromUri, tempPath);

                    // Initialize FileDownloader intent to download the file
                    Intent downloaderIntent = new Intent(AudioCacheService.this,
                        FileDownloader.class);
                    downloaderIntent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.FROM_URI", fromUri);
                    downloaderIntent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.TO_PATH",
                        currentCache.getPath(fromUri));
                    downloaderIntent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.ACCEPT_HEADER", "audio/*");
                    downloaderIntent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.AUTOPLAY", autoplay);
                    downloaderIntent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    downloaderIntent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.TIMESTAMP",
                        System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloaderIntent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    downloaderIntent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.OVERWRITE", false);
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    downloaderIntent.putStringArrayListExtra(
                        "com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                    // Make sure the service is running as a foreground service and show progress
                    showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());

                    // Call startService to queue download
                    startService(downloaderIntent);

                    // Track the download as pending
                    trackDownload(fromUri);
                    return true;
                }
            }
        }

        // Return false when the item was not queued for download
        return false;
    } // downloadItem

    /**
     * Downloads the specified file from the web
     * @param fromUri URI of the online audio file
     * @return True if the file was submitted successfully for downloading
     */
    public final boolean downloadItemSimple(String fromUri) {
        // Simple call to set up the downloader
        return downloadItem(fromUri, false, false, null);
    } // downloadItemSimple

    /**
     * Deletes the specified file associated with the fromUri key
     * @param fromUri URI of the online audio file
     * @return True if the item delete request was submitted successfully
     */
    public final boolean deleteItem(String fromUri) {
        // Only delete items that are cached in the current cache while storage is mounted
        if (currentCache != null && fromUri != null && fromUri.length() > 0
                && FileUtils.isExternalStorageMounted() && currentCache.isCached(fromUri)) {
            // Get the path to the file to delete
            String path = currentCache.getPath(fromUri);
            if (path != null && path.length() > 0) {
                // Delete the file if it exists
                File file = new File(path);
                if (file.exists()) {
                    new FileDeleteTask(filesDeleted -> {
                        if (filesDeleted) {
                            // Update the cache
                            currentCache.setCached(fromUri, false);
                            currentCache.setCacheState(fromUri, CacheItem.CacheState.READY);

                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastErrorMessage(fromUri,
                                getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    currentCache.setCached(fromUri, false);
                    currentCache.setCacheState(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }

        return false;
    } // deleteItem

    /**
     * Passes the given flag for the item with the given key to the current cache
     * @param fromUri URI of the online audio file
     * @param keep Flag to set for the item
     */
    public final void setItemKeep(String fromUri, boolean keep) {
        if (currentCache != null) {
            currentCache.setCached(fromUri, keep);
        }
    }

    /**
     * @return Directory of the current cache, or an empty string if there is no current cache
     */
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getCacheDirectory();
        }
        return "";
    } // getCacheDirectory

    /**
     * @return Empty cache item, or the one in the current audio cache map with the given key
     */
    public final CacheItem getItem(String uri) {
        // Call getItem on the current cache
        if (currentCache != null) {
            return currentCache.getItem(uri);
        }
        return CacheItem.empty();
    } // getItem

    /**
     * Returns a value indicating whether the item with the given key is ready in the cache
     * @return True if the current cache reports the item with the given key as ready
     */
    public final boolean isReady(String uri) {
        if (currentCache != null) {
            return currentCache.isReady(uri);
        }
        return false;
    } // isReady

    /**
     * Returns a value indicating whether the item with the given key is in the cache
     * @return True if the item with the given key is in the cache
     */
    public final boolean isCached(String uri) {
        if (currentCache != null) {
            return currentCache.isCached(uri);
        }
        return false;
    } // isCached

    /**
     * Returns the path to the item, or an empty string if there is no current cache
     * @return Path to the item, or an empty string if there is no current cache
     */
    public final String getItemPath(String uri) {
        if (currentCache != null) {
            return currentCache.getPath(uri);
        }
        return "";
    } // getItemPath

    /**
     * Returns the temporary path to the item, or an empty string if there is no current cache
     * @return Temporary path to the item, or an empty string if there is no current cache
     */
    public final String getItemTempPath(String uri) {
        if (currentCache != null) {
            return currentCache.getTempPath(uri);
        }
        return "";
    }

    /**
     * Broadcasts that a cache file was loaded
     * @param filename Filename of the loaded cache
     */
    final void broadcastLoaded(String filename) {
        // ==== Broadcast an AudioCache LOADED Intent ====
        Intent intent = new Intent();
        intent.setAction("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    } // broadcastLoaded

    /**
     * Broadcasts that loading or saving a cache file was cancelled
     * @param filename Filename of the cache
     */
    final void broadcastCancelled(String filename) {
        // ==== Broadcast an AudioCache CANCELLED Intent ====
        Intent intent = new Intent();
        intent.setAction("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error with an empty file
     */
    final void broadcastError() {
        // ==== Broadcast an AudioCache ERROR Intent ====
        Intent intent = new Intent();
        intent.setAction("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error, passing the given message in the file extra
     */
    private void broadcastErrorMessage(String errorMessage) {
        // ==== Broadcast an AudioCache ERROR Intent ====
        Intent intent = new Intent();
        intent.setAction("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.FILE", errorMessage);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filePath, String errorMessage) {
        // ==== Broadcast an AudioCache ERROR Intent ====
        Intent intent = new Intent();
        intent.setAction("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.FILE", filePath);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * @return True when the current cached data has changes that were not saved yet
     */
    private boolean hasUnsavedChanges() {
        // The cache is dirty when its last status change is newer than its last successful save.
        // Both values start at 0, so a fresh service counts as saved.
        return (lastTimestamp > lastSaveTime);
    }
    // endregion Processing

    // region Service lifecycle callbacks
    @Override
    public void onCreate() {
        super.onCreate();

        // ==== Get the local broadcast manager ====
        localBroadcaster = LocalBroadcastManager
            .getInstance(this);

        // ==== Get the system's Notification Manager ====
        notificationManager = (NotificationManager)getSystemService(
            Context.NOTIFICATION_SERVICE);

        // ==== Initialize Notification CHANNEL ====
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist from API 26. This one is low importance, hidden on the
            // lock screen, and has no badge, lights or vibration, so download progress stays
            // quiet.
            NotificationChannel audioCacheNotificationChannel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            audioCacheNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioCacheNotificationChannel.setShowBadge(false);
            audioCacheNotificationChannel.enableLights(false);
            audioCacheNotificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioCacheNotificationChannel);
        }

        // ==== Initialize status broadcaster ====
        // Create the current cache, if needed
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            // A cache set up in the field initializer is kept. Only a missing or EMPTY cache is
            // replaced.
            currentCache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(),
                                             deleteListener);
        }
        // Set the status broadcaster
        currentCache.statusListener = statusBroadcaster;

        //--- Set up broadcast receivers ---
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            // Register the saver receiver
            IntentFilter intentFilter = new IntentFilter("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, intentFilter);
                // Clearing savingFilename here lets the first save start. startSaving skips a
                // filename that equals savingFilename.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            // Register the loader receiver
            IntentFilter intentFilter = new IntentFilter("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            // Register the AudioCacheUpdaterReceiver callback locally
            IntentFilter intentFilter =
                new IntentFilter("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    } // onCreate

    @Override
    public void onDestroy() {
        // Unregister the broadcast receivers
        if (downloaderReceiver != null) {
            // Receivers are unregistered before the final save, so broadcasts from that save are
            // not handled by this dying instance.
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save pending changes, then release the current cache
        saveIfNeeded();
        // The listeners are detached so the cache, which may stay in the static registry, no
        // longer calls back into this destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    } // onDestroy

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action. Unknown actions fall through and do nothing.
        String action = intent.getAction();
        if (action.equals("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCache.action.START")) {
            // Nothin' to do
        } else if (action.equals("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCache.action.SAVE_CACHE")) {
            // Get the intent filename or the current filename, then call saveCache to start saving
            String filename = intent.getStringExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the current filename. If both are
            // empty, startSaving and loadCache ignore the request.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // Only execute the save cache command if onlyIfChanged is false or unsaved changes
            boolean onlyIfChanged =
                intent.getBooleanExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped while nothing changed since the last
            // save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCache.action.LOAD_CACHE")) {
            // Get the intent filename or the current filename, then call loadCache to start loading
            String filename = intent.getStringExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            loadCache(filename);
        } else if (action.equals("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCache.action.SET_ITEM")) {
            // Nothin' to do
        } else if (action.equals("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCache.action.DOWNLOAD")) {
            // Get the extras from the intent
            String fromUri = intent.getStringExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.FROM_URI");
            boolean overwrite =
                intent.getBooleanExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.OVERWRITE", false);
            boolean autoplay =
                intent.getBooleanExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                intent.getParcelableExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.AUTOPLAY_INTENT");
            downloadItem(fromUri,
                overwrite,
                autoplay,
                autoplayIntent);
        } else if (action.equals("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // After being killed, the service is not restarted with a null intent. onStartCommand
        // depends on a non-null intent.
        return START_NOT_STICKY;
    } // onStartCommand

    @Override
    public IBinder onBind(Intent intent) {
        // Create a new processor binder
        return new ServiceBinder<>(AudioCacheService.this);
    } // onBind

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    } // onUnbind

    // onRebind not overridden

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    } // onTaskRemoved

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    } // onLowMemory
    // endregion Service lifecycle callbacks

    // region Processing
    /**
     * Shows the given notification as a foreground service notification, starting the service
     * in the foreground and displaying the notification (replacing the current notification),
     * as needed.
     * @param notification Notification to show
     */
    private void showForegroundNotification(Notification notification) {
        // Update the active download count
        activeDownloadCount++;
        // Show the download notification
        startForeground(R.id.audio_download_notification, notification);
    } // showForegroundNotification

    /**
     * If there are unsaved changes in the cache, start saving the current cache
     */
    private void saveIfNeeded() {
        // Only save the current cache when it has pending changes
        if (hasUnsavedChanges()) {
            // The current time is read but not used
            System.currentTimeMillis();
            // This saves under currentFilename, so nothing is written while no cache file has been
            // selected.
            startSaving(currentFilename, currentCache);
        }
    } // saveIfNeeded

    // region Broadcast section

    /**
     * Broadcasts that the file of the item with the given URI was deleted.
     * @param fromUri URI of deleted file
     * @param path Full path of the deleted file
     */
    final void broadcastDeleted(String fromUri, String path) {
        // ==== Broadcast an AudioCache DELETED Intent ====
        Intent intent = new Intent();
        intent.setAction("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.FROM_URI", fromUri);
        intent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast that an item being downloaded was already in the file system
     * @param fromUri URI of the file being downloaded
     * @param path Path to the file matching the given URI
     */
    private void broadcastAlreadyInCache(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.FROM_URI", fromUri);
        intent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    } // broadcastAlreadyInCache

    /**
     * Starts saving the current cache to the file with the given name
     */
    final void saveCache(String filename) {
        startSaving(filename, currentCache);
    } // saveCache

    /**
     * Broadcast that the current cache has been saved
     * @param filename Cache saved
     */
    private void broadcastSaved(String filename) {
        // ==== Broadcast an AudioCache SAVED Intent ====
        Intent intent = new Intent();
        intent.setAction("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    } // broadcastSaved

    /**
     * Notifies listeners the audio file was downloaded
     * @param path Full path to downloaded audio file
     */
    final void broadcastDownloaded(String fromUri, String path) {
        // ==== Create an AudioCache DOWNLOADED intent ====
        Intent intent = new Intent();
        intent.setAction("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.FROM_URI", fromUri);
        intent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.TO_PATH", path);

        // Broadcasts the Intent to receivers
        localBroadcaster.sendBroadcast(intent);
    } // broadcastDownloaded

    /**
     * Notifies listeners the audio file is downloading
     * @param fromUri URI of file being downloaded
     * @param path Full path to downloaded audio file
     */
    private void broadcastDownloading(String fromUri, String path) {
        // ==== Create an AudioCache DOWNLOADING intent ====
        Intent intent = new Intent();
        intent.setAction("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.FROM_URI", fromUri);
        intent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.TO_PATH", path);

        // Broadcasts the Intent to receivers
        localBroadcaster.sendBroadcast(intent);
    } // broadcastDownloading
    // endregion Broadcast section

    // endregion Processing

    // region Loading section
    /**
     * Set to the cache filename being saved
     */
    private String savingFilename;

    /**
     * Set to the cache filename being loaded
     */
    private String loadingFilename;

    /**
     * Identifies a cache file that was queued for loading after the active save operation
     * completes
     */
    private String queuedFilename = "";

    /**
     * Selects the cache with the given filename to be the current cache, loading it if needed
     * @param filename Filename associated with the cache to be made current
     * @param loadFromFileSystem True to merge the data of the old current cache into the
     *                           selected one
     */
    final void selectCache(String filename, boolean loadFromFileSystem) {
        // Make the given cache current
        AudioCacheMap merged = getCache(filename);
        // An unknown filename gets a new, empty map that is registered and made current right
        // away. Its stored data then loads in the background; the loader's LOADED event calls back
        // into selectCache with loadFromFileSystem true.
        if (merged == null) {
            // Create a new cache
            currentCache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(),
                                             deleteListener);
            currentCache.statusListener = statusBroadcaster;
            registerCache(filename, currentCache);

            // Start loading in the background
            loadCache(filename);
        } else {
            merged.deleteListener = deleteListener;
            merged.statusListener = statusBroadcaster;
            if (loadFromFileSystem) {
                // The old current map is merged into the selected one only when loading from the
                // file system and the two maps differ.
                if (currentCache != null && merged != currentCache) {
                    merged.mergeFrom(currentCache);
                }
            }
            currentCache = merged;
        }

        // Record the current file
        currentFilename = filename;
    } // selectCache

    /**
     * Starts saving the cache with the given filename
     * @param filename Filename of the cache to be saved
     * @param cache AudioCacheMap object to be saved
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                // A repeat request for the file already being saved is ignored until the saver
                // reports SAVED, CANCELLED or ERROR.
                if (!filename.equals(savingFilename)) {
                    // Start saving the file
                    Intent loaderIntent = new Intent(AudioCacheService.this,
                        AudioCacheSaver.class);
                    // The cache is registered before the saver starts, because the saver receives
                    // only the filename in its intent.
                    AudioCacheService.registerCache(filename, cache);
                    loaderIntent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.FILENAME", filename);
                    savingFilename = filename;
                    ContextCompat.startForegroundService(AudioCacheService.this, loaderIntent);
                }
            }
        }
    } // startSaving

    /**
     * Begins asynchronously loading the audio cache associated with the given filename
     * @param filename Name of the file associated with the cache status to load
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            // A repeat request for the file already loading is ignored. loadingFilename is cleared
            // by the loader's end events.
            if (!filename.equals(loadingFilename)) {
                // Start loading the file
                Intent loaderIntent = new Intent(AudioCacheService.this,
                    AudioCacheLoader.class);
                loaderIntent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loaderIntent);

                // Make sure the pending load queue is empty
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    } // loadCache

    /**
     * Marks the given cache filename as not found in the preferences
     * @param context Context
     * @param filename Filename not found
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    // Uses the key "notfound_" followed by the filename in the private
                    // "AudioCacheService" preferences; isMarkedNotFound reads the same key. apply
                    // writes asynchronously.
                    editor.putBoolean(
                        "notfound_".concat(String.valueOf(filename)), true);
                    editor.apply();
                }
            }
        }
    } // markNotFound

    /**
     * Determines whether the given filename is marked as a not found error
     *
     * @param context     Context
     * @param filename Filename to check
     * @return True if the given filename is marked as a not found error
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean returnValue = false;
        // An empty filename is never marked, so it returns false.
        if (filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                returnValue = settings.getBoolean(
                    "notfound_".concat(String.valueOf(filename)), false);
            }
        }
        return returnValue;
    } // isMarkedNotFound
    // endregion Loading section
}
