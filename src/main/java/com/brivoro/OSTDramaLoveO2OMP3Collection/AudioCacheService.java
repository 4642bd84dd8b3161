/*
 * Runs an Android service that keeps one active AudioCacheMap of downloaded audio items, keyed by
 * remote URI. It coordinates the separate downloader, saver, loader and updater services by
 * starting them with intents and listening for their local broadcasts. Requests arrive either as
 * onStartCommand actions or as direct AudioCacheManager calls through the binder. Each download
 * request carries currentFile, so that its result can be applied to the active cache or, for
 * another cache, passed to the updater. State is shared across these paths: the static caches map
 * by file name, pending save and load names that stop duplicate work, and downloadingUris with
 * foregroundCount for the downloads this service owns. When the last owned download ends, the
 * cache is saved if lastUpdateTime is later than lastSaveTime, and the service leaves the
 * foreground.
 */
package com.brivoro.OSTDramaLoveO2OMP3Collection;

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
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache manager service to allow for downloading, queueing, storing, and
 * remembering downloaded audio content.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * The default size of the cache, in number of items.
     */
    private static final int DEFAULT_MAX_CACHE_SIZE = 1024;

    /**
     * A static map of cache file names to cache instances, shared with the
     * services that save, load and update caches.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * The name of the current in-use cache file.
     */
    String currentFile = "";

    /**
     * A cache item delete callback for asynchronous deleting of an item file.
     */
    private AudioCacheMap.DeleteCallback deleteCallback =
        new AudioCacheMap.DeleteCallback() {
        // Receives the outcome of an item file delete made by the cache map. A true flag is
        // reported to clients as a DELETED broadcast carrying the key and path. A false flag
        // becomes an ERROR broadcast whose message names the path that could not be removed.
        @Override
        public final void onDeleted(final String key,
                final String path, boolean updateReadyState) {
            if (updateReadyState) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The actual cache object.
     */
    AudioCacheMap cache = new AudioCacheMap(
            getMaxCacheSize(), this.deleteCallback);

    /**
     * Receiver for broadcasts from the file downloader service.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Receiver for broadcasts from the cache saver service.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Receiver for broadcasts from the cache updater service.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Receiver for broadcasts from the cache loader service.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * External listener that is told about item status changes.
     */
    private AudioCacheManager.StatusListener statusListener;

    /**
     * The cache file name that is currently being saved.
     */
    private String pendingSaveName;

    /**
     * The cache file name that is currently being loaded.
     */
    private String loadingName;

    /**
     * The cache filename to load as soon as possible.
     */
    private String pendingLoadName = "";

    /**
     * Number of foreground requests that are still active; the service leaves
     * the foreground when this drops to zero.
     */
    private int foregroundCount;

    /**
     * Local broadcast manager instance, for communicating with any clients.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * System notification manager instance.
     */
    private NotificationManager notificationManager;

    /**
     * Notification builder for the foreground service status notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The timestamp that the cache was last saved.
     */
    private long lastSaveTime;

    /**
     * The timestamp that the cache was last updated (save attempts do not
     * count).
     */
    private long lastUpdateTime;

    /**
     * A set of currently downloading item URIs.
     */
    private Set<String> downloadingUris;

    /**
     * Gets the size of the cache, in number of cache items.
     *
     * @return the total maximum cached item count
     */
    static int getMaxCacheSize() {
        // Returns 1024 in every case, and it is the capacity given to every AudioCacheMap this
        // service creates.
        return DEFAULT_MAX_CACHE_SIZE;
    }

    /**
     * Registers the provided cache in the static {@link #caches} cache.
     *
     * @param filename the cache file name
     * @param cache the cache instance, or {@code null} to remove the cached
     *     instance from the static caches map if it exists
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        // Null or zero-length names are ignored, so the map never gains an entry under such a key.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        // The static map is created on the first registration. A ConcurrentHashMap allows several
        // threads to read and write it without external locking.
        if (caches == null) {
            caches = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        // Registering a name that is already present replaces its instance. Passing a null cache
        // removes the entry instead.
        if (cache != null) {
            caches.put(filename, cache);
        } else {
            caches.remove(filename);
        }
    }

    /**
     * Remembers that the given cache file was not found.
     *
     * @param context the context used to reach the preferences
     * @param filename the cache file name
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        // The flag lives in a private preferences file named "AudioCacheService", under the key
        // "notfound_" plus the file name. For example, the file name "a.cache" is stored as
        // "notfound_a.cache" = true.
        SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename,
                        true);
                // apply() queues the write and returns without waiting for it to reach storage.
                editor.apply();
            }
        }
    }

    /**
     * Gets a cached instance of a cache associated with the given file name.
     *
     * @param filename the cache file name, not empty
     *
     * @return the cache instance if previously cached, or {@code null}
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0) {
            return null;
        }
        // Before any registration the static map is still null, so every lookup returns null.
        return caches != null ? caches.get(filename) : null;
    }

    /**
     * Starts the service as a foreground service. This assumes the service is
     * started form a foreground state (such as from an activity, etc), and
     * eventually calls {@link #stopForeground(boolean)} when the download
     * counts are at or below zero.
     */
    private void startForegroundNotification(Notification notification) {
        this.foregroundCount++;
        // Each call adds one to foregroundCount. The receivers take one away when an owned
        // download finishes, is cancelled or fails. Calling startForeground again with the same id
        // replaces the notification that is shown.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the contents of the cache as the new cache contents if it has
     * changed since last time.
     */
    private void saveChangedCache() {
        // Writes to currentFile only when an item status change or a load has happened after the
        // last confirmed save.
        if (hasChangedSinceSave()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Saves the contents of the cache, saving over the current cache file name.
     *
     * @param filename the cache name to save to
     */
    final void saveFile(String filename) {
        // Unlike saveChangedCache, this saves whether or not anything changed. startSaver still
        // drops the request if the same name is already being saved.
        startSaver(filename, cache);
    }

    /**
     * Starts an {@link AudioCacheSaver}, using the given output file.
     *
     * @param filename the name of the cache filename, not empty
     * @param cache the cache to save
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        // A null or empty name, or a null cache, starts nothing.
        if (filename == null || filename.length() <= 0 || cache == null) {
            return;
        }
        // A second request for the name already being saved is dropped until the saver reports
        // SAVED, CANCELLED or ERROR, which clears pendingSaveName. A request for a different name
        // replaces pendingSaveName, and the receiver then ignores results that carry the earlier
        // name.
        if (!filename.equals(this.pendingSaveName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver intent carries only the file name, so the instance to be saved is first
            // made reachable under that name through the static map.
            registerCache(filename, cache);
            intent.putExtra(
                    "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.FILENAME",
                    filename);
            this.pendingSaveName = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Switches to the cache with the given file name. A cache that is not yet
     * registered is created empty and loaded from its file.
     *
     * @param filename the cache filename, not empty
     * @param retainContents {@code true} if the current cache contents should
     *     be merged into an already registered cache
     */
    final void switchCache(String filename, boolean retainContents) {
        // If the name is not registered, a fresh empty map becomes active, is registered, and a
        // load from the file starts. In that branch the old contents are not carried over,
        // whatever retainContents says. If the name is registered, that instance becomes active
        // and may absorb the old contents. currentFile is updated in both cases.
        AudioCacheMap c = getCache(filename);
        if (c == null) {
            this.cache = new AudioCacheMap(
                    getMaxCacheSize(), this.deleteCallback);
            // The new map needs the item listener so that its status changes are broadcast and
            // stamp lastUpdateTime.
            this.cache.statusListener = this.itemListener;
            registerCache(filename, this.cache);
            startLoader(filename);
        } else {
            // A registered map may hold callbacks bound to another owner, or none at all, so both
            // are pointed back at this service before it becomes active.
            c.deleteCallback = this.deleteCallback;
            c.statusListener = this.itemListener;
            // The merge happens only when asked for, when there is a current cache, and when the
            // two are different instances; merging a map into itself is skipped.
            if (retainContents && this.cache != null && c != this.cache) {
                c.merge(this.cache);
            }
            this.cache = c;
        }
        this.currentFile = filename;
    }

    /**
     * Starts an {@link AudioCacheLoader}, using the given input file.
     *
     * @param filename the name of the cache filename, not empty
     */
    final void startLoader(String filename) {
        // A load is skipped if its name is already loading. loadingName is cleared again by LOADED
        // for the current file and by CANCELLED, ERROR or FILE_NOT_FOUND for that name.
        if (filename == null || filename.length() <= 0
                || filename.equals(this.loadingName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.FILENAME",
                filename);
        this.loadingName = filename;
        // The loader is started with plain startService, while the saver and updater are started
        // with startForegroundService.
        startService(intent);
        // Clearing a matching pendingLoadName stops the saver receiver from starting this same
        // load a second time.
        if (filename.equals(this.pendingLoadName)) {
            this.pendingLoadName = "";
        }
    }

    /**
     * Gets a notification builder for the foreground service state.
     *
     * @return the notification builder instance
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is created once and reused. Later callers overwrite its content text and
        // progress before each build. Its channel id "audio_cache" must match the channel created
        // in onCreate.
        if (this.notificationBuilder == null) {
            this.notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                            "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Broadcasts that a requested item is already in the cache.
     *
     * @param fromUri the URI requested
     * @param toPath the file path of the cached file
     */
    private void broadcastAlreadyInCache(final String fromUri,
            final String toPath) {
        // Sends ALREADY_IN_CACHE with the same FROM_URI and TO_PATH extra keys used by DOWNLOADED
        // and DELETED, so clients can read all three the same way.
        Intent intent = new Intent();
        intent.setAction(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.FROM_URI",
                fromUri);
        intent.putExtra(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.TO_PATH",
                toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a download was completed.
     *
     * @param fromUri the URI requested
     * @param toPath the file path of the download file
     */
    final void broadcastDownloaded(final String fromUri,
            final String toPath) {
        // Sent both by the downloader receiver and by the updater receiver, so clients get one
        // DOWNLOADED action whichever path completed the item.
        Intent intent = new Intent();
        intent.setAction(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.FROM_URI",
                fromUri);
        intent.putExtra(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.TO_PATH",
                toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error with no details.
     */
    final void broadcastError() {
        // Sends the ERROR action with FILE set empty and no ERROR_MESSAGE, so listeners cannot
        // tell which item or operation failed.
        Intent intent = new Intent();
        intent.setAction(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.FILE",
                "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error for an item, with a message.
     *
     * @param fromUri the item the error belongs to
     * @param value the error message
     */
    final void broadcastErrorMessage(final String fromUri, String value) {
        // Uses the same ERROR action as broadcastError, but with FILE holding the item key and
        // ERROR_MESSAGE holding the text. Listeners tell the two forms apart by these extras.
        Intent intent = new Intent();
        intent.setAction(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.ERROR_MESSAGE",
                value);
        intent.putExtra(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.FILE",
                fromUri);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a cache load operation was successfully loaded for the
     * current cache.
     *
     * @param filename the cache file that was successfully loaded
     */
    final void broadcastLoaded(String filename) {
        // Sent for normal loads of the current file and also after a merge load, with the
        // merged-away file name in the second case.
        Intent intent = new Intent();
        intent.setAction(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.FILENAME",
                filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a cache load or save operation was cancelled.
     *
     * @param filename the cache file that was cancelled
     */
    final void broadcastCancelled(String filename) {
        // Used for both loader and saver cancellations with the same action, so only the file name
        // hints at which operation was cancelled.
        Intent intent = new Intent();
        intent.setAction(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.FILENAME",
                filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that the file of a cache item was deleted.
     *
     * @param key the item key
     * @param deletedPath the path of the deleted file
     */
    final void broadcastDeleted(final String key, final String deletedPath) {
        // Sent from both the delete callback and deleteItem's own file task, with the key under
        // FROM_URI and the path under TO_PATH.
        Intent intent = new Intent();
        intent.setAction(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.FROM_URI",
                key);
        intent.putExtra(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.TO_PATH",
                deletedPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * A listener that tracks download states and progress.
     */
    private AudioCacheManager.StatusListener itemListener =
            new AudioCacheManager.StatusListener() {
        // Every item status change in the active cache passes through here. It stamps
        // lastUpdateTime, which makes hasChangedSinceSave true, then sends STATUS_CHANGE with the
        // enum name and the key under FILE. Last, it forwards the change to the external listener
        // if one is set.
        @Override
        public final void onStatusChanged(String key,
                CacheItem.CacheStatus status) {
            // The timestamp is taken before the broadcast, so a save triggered by a client
            // reacting to this broadcast already sees the change.
            AudioCacheService.this.lastUpdateTime =
                    System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(
                    "com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(
                    "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.STATUS",
                    status.name());
            intent.putExtra(
                    "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.FILE",
                    key);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key,
                        status);
            }
        }
    };

    /**
     * Checks if the cache has changed contents since the time it was last
     * saved.
     *
     * @return {@code true} if changes have occurred since the cache file was
     *     last saved
     */
    private boolean hasChangedSinceSave() {
        // Both times start at zero, so a new service reports no change until a status change or a
        // load happens. Example: a save confirmed at 1000 and a status change at 1500 give true.
        // When a SAVED result arrives at 2000 the result is false again until the next change.
        // lastSaveTime is stamped when SAVED arrives, not when the save starts.
        return this.lastUpdateTime > this.lastSaveTime;
    }

    /**
     * Tracks the given URI as currently downloading.
     *
     * @param key the URI being downloaded
     */
    private void trackDownload(final String key) {
        // The set is created on demand, and every receiver sets it back to null when the last URI
        // is removed, so null means that no download is tracked. Adding a URI that is already
        // present changes nothing.
        if (this.downloadingUris == null) {
            this.downloadingUris = new ArraySet<String>();
        }
        this.downloadingUris.add(key);
    }

    /**
     * Each bind call builds a new ServiceBinder around this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // all "clients" will instead get direct access to the bindable
        // interface instance
        return new ServiceBinder<>(this);
    }

    /**
     * Creates the notification channel and the active cache's listener, and registers the four
     * result receivers on the local broadcast manager. Each receiver is registered only when its
     * field is null, and onDestroy nulls those fields after unregistering, so the registrations
     * stay paired.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        // This only needs to be created for API 26+ (Android 8.0 Oreo and over)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created with low importance, hidden on the lock screen, and with no
            // badge, lights or vibration. Its id must equal the one the notification builder uses.
            NotificationChannel chan = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            this.notificationManager.createNotificationChannel(chan);
        }

        // The field initializer has already built a map. It is replaced here only when it is null
        // or the EMPTY instance.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(
                    getMaxCacheSize(), this.deleteCallback);
        }
        // In declaration order, itemListener is initialized after the cache field, so the cache
        // initializer cannot pass it. The listener is therefore attached here.
        this.cache.statusListener = this.itemListener;

        // These five downloader actions arrive only through the local broadcast manager, and the
        // filter also requires the default category that senders add.
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter(
                    "com.brivoro.OSTDramaLoveO2OMP3Collection.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction(
                    "com.brivoro.OSTDramaLoveO2OMP3Collection.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction(
                    "com.brivoro.OSTDramaLoveO2OMP3Collection.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction(
                    "com.brivoro.OSTDramaLoveO2OMP3Collection.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction(
                    "com.brivoro.OSTDramaLoveO2OMP3Collection.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.broadcastManager.registerReceiver(
                    this.downloaderReceiver, downloaderFilter);
        }

        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(
                    "com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction(
                    "com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction(
                    "com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.broadcastManager.registerReceiver(
                    this.saverReceiver, saverFilter);
            // The name starts empty, so that any non-empty file name can start the first save.
            this.pendingSaveName = "";
        }

        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(
                    "com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction(
                    "com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction(
                    "com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction(
                    "com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.broadcastManager.registerReceiver(
                    this.loaderReceiver, loaderFilter);
            // The name starts empty, so that any non-empty file name can start the first load.
            this.loadingName = "";
        }

        // The updater reports its SAVED, CANCELLED and ERROR results for items it wrote into a
        // cache that is not the active one.
        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter(
                    "com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction(
                    "com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction(
                    "com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.broadcastManager.registerReceiver(
                    this.updaterReceiver, updaterFilter);
        }
    }

    /**
     * Receivers are unregistered first, so no result arrives while the service is being torn down.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.pendingSaveName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // This save is started after the saver receiver is gone, so its outcome is never handled
        // by this instance.
        saveChangedCache();
        // The active map can stay in the static registry after the service is gone, so its
        // callbacks are cleared to stop it calling back into a destroyed service. Every manager
        // method afterwards sees a null cache and returns its default.
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteCallback = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind
     * again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service.
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCache.action.START")) {
            // no-op here
        } else if (action.equals(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty file name falls back to currentFile. If both are empty,
            // startSaver ignores the request.
            String filename = intent.getStringExtra(
                    "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }
            boolean saveIfChanged = intent.getBooleanExtra(
                    "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.ONLY_IF_CHANGED",
                    false);
            // ONLY_IF_CHANGED defaults to false, which saves unconditionally. When it is true, the
            // save happens only if hasChangedSinceSave reports a change.
            if (!saveIfChanged || hasChangedSinceSave()) {
                saveFile(filename);
            }
        } else if (action.equals(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCache.action.LOAD_CACHE")) {
            // Uses the same fallback to currentFile as SAVE_CACHE. The LOADED result is applied
            // only if the name still equals currentFile when it arrives.
            String filename = intent.getStringExtra(
                    "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }
            startLoader(filename);
        } else if (action.equals(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCache.action.SET_ITEM")) {
            // no-op here
        } else if (action.equals(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra(
                    "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.FROM_URI");
            // OVERWRITE becomes replaceItem, which lets a download go ahead even when the item
            // already has a cached file on disk.
            boolean overwrite = intent.getBooleanExtra(
                    "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.OVERWRITE",
                    false);
            boolean autoplay = intent.getBooleanExtra(
                    "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.AUTOPLAY",
                    false);
            PendingIntent autoplayIntent = intent
                    .getParcelableExtra(
                            "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.AUTOPLAY_INTENT");
            downloadWithOptions(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra(
                    "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.FROM_URI");
            // The result of deleteItem is not reported back to the starting caller; clients learn
            // the outcome from the DELETED or ERROR broadcasts.
            deleteItem(key);
        }

        // tell the system to not bother restarting us if we get killed
        return Service.START_NOT_STICKY;
    }

    /**
     * Local class for tracking the status of downloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * matches is true when the download was requested for the file that is active now.
         * DOWNLOADING, PROGRESS, CANCELLED and ERROR are handled only if matches is true or the
         * active cache already holds the URI. DOWNLOADED also hands results for other caches to
         * the updater.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileCacheName = intent.getStringExtra(
                    "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.AUDIO_CACHE_FILENAME");
            // The value is the currentFile that downloadWithOptions stored on the request. If the
            // active cache has changed since then, matches is false.
            boolean matches = fileCacheName != null
                    && fileCacheName.equals(AudioCacheService.this.currentFile);
            if ("com.brivoro.OSTDramaLoveO2OMP3Collection.FileDownloader.broadcast.DOWNLOADING"
                    .equals(action)) {
                final String fromUri = intent.getStringExtra(
                        "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0
                        || (!matches && !cache.containsItem(fromUri))) {
                    return;
                }
                String filePath = intent.getStringExtra(
                        "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.TO_PATH");
                // Setting the state goes through itemListener, which broadcasts STATUS_CHANGE and
                // stamps lastUpdateTime.
                cache.setItemState(fromUri,
                        CacheItem.CacheStatus.DOWNLOADING);
                // Tracking here as well makes later completion treat the URI as owned even if this
                // service did not queue it. The clamps at zero below keep foregroundCount from
                // going negative in that case.
                trackDownload(fromUri);
                // Repeats the event under this service's own action, so clients only need to
                // listen to AudioCache broadcasts.
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction(
                        "com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra(
                        "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.FROM_URI",
                        fromUri);
                downloadingIntent.putExtra(
                        "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.TO_PATH",
                        filePath);
                broadcastManager.sendBroadcast(downloadingIntent);
            }
            // Two independent steps follow. The active cache is updated when matches is true or
            // the cache holds the URI, and a request for another cache is forwarded to the updater
            // when matches is false. Both can run for one broadcast.
            if ("com.brivoro.OSTDramaLoveO2OMP3Collection.FileDownloader.broadcast.DOWNLOADED"
                    .equals(action)) {
                final String fromUri = intent.getStringExtra(
                        "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (matches || cache.containsItem(fromUri)) {
                    String filePath = intent.getStringExtra(
                            "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.TO_PATH");
                    // The cached flag is set before the DOWNLOADED state, and the state change
                    // stamps lastUpdateTime so the save below treats this as a change.
                    cache.setItemCached(fromUri, true);
                    cache.setItemState(fromUri,
                            CacheItem.CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(
                            "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.AUTOPLAY",
                            false);
                    // The PendingIntent from the original request is sent if it was included. A
                    // cancelled PendingIntent is ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent
                                .getParcelableExtra(
                                        "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // nothing to play
                            }
                        }
                    }
                    // Ownership must be read before the URI leaves downloadingUris; removing it
                    // first would make isDownloading return false.
                    boolean isOwned = matches
                            || isDownloading(fromUri);
                    if (downloadingUris != null) {
                        downloadingUris.remove(fromUri);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    broadcastDownloaded(fromUri, filePath);
                    // Example: two owned downloads raise the count to 2. The first completion
                    // brings it to 1 and nothing more happens. The second brings it to 0, saves
                    // the cache if it changed, and leaves the foreground, removing the
                    // notification.
                    if (isOwned) {
                        // if we were downloading this, cancel the state
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            // this was the last download, save it now
                            saveChangedCache();

                            stopForeground(true);
                        }
                    }
                }

                // Runs even when the active cache also held the URI, so the file named in the
                // request is updated too.
                if (!matches) {
                    // if we're not in a matching group (but we may be marked
                    // as a member of it) then we should indicate that this URI
                    // has been downloaded so the cache refreshes
                    String filePath = intent.getStringExtra(
                            "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.TO_PATH");
                    if (fileCacheName != null && fileCacheName.length() > 0) {
                        if (filePath != null && filePath.length() > 0) {
                            // hand the result to the updater of the named cache
                            Intent updateIntent = new Intent(
                                    "com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(),
                                    AudioCacheUpdater.class);
                            // copy in all needed data
                            updateIntent.putExtras(intent.getExtras());
                            // override the filename
                            updateIntent.putExtra(
                                    "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.AUDIO_CACHE_FILENAME",
                                    fileCacheName);
                            updateIntent.putExtra(
                                    "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.KEY",
                                    fromUri);
                            updateIntent.putExtra(
                                    "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.PATH",
                                    filePath);
                            // The outcome returns through AudioCacheUpdaterReceiver, whose SAVED
                            // branch broadcasts DOWNLOADED and releases the foreground if the key
                            // is still tracked.
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this,
                                    updateIntent);
                        }
                    }
                }
            } else if ("com.brivoro.OSTDramaLoveO2OMP3Collection.FileDownloader.broadcast.PROGRESS"
                    .equals(action)) {
                // Progress only updates the notification; it does not change item state or any
                // timestamp.
                final String fromUri = intent.getStringExtra(
                        "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0
                        || (!matches && !cache.containsItem(fromUri))) {
                    return;
                }
                long progress = intent.getLongExtra(
                        "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.PROGRESS_BYTES",
                        0L);
                long maxProgress = intent.getLongExtra(
                        "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.TOTAL_BYTES",
                        0L);
                String filePath = intent.getStringExtra(
                        "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.TO_PATH");
                // The title is the last path segment. "/music/x/track.mp3" gives "track.mp3". A
                // path with no '/' is split at the last backslash, and one with neither separator
                // is used whole. A null path gives an empty title.
                String fileTitle = "";
                if (filePath != null) {
                    int slash = filePath.lastIndexOf('/');
                    if (slash < 0) {
                        slash = filePath.lastIndexOf('\\');
                    }
                    if (slash >= 0) {
                        fileTitle = filePath.substring(slash + 1);
                    } else {
                        fileTitle = filePath;
                    }
                }
                // The long byte counts are narrowed to int for the progress bar, and values beyond
                // Integer.MAX_VALUE do not survive the cast. With both extras absent, the bar is
                // set to 0 of 0.
                Notification notice = getNotificationBuilder()
                        .setContentText(fileTitle)
                        .setProgress((int) maxProgress, (int) progress, false)
                        .build();
                // Uses the same id as the foreground notification, so the foreground notification
                // is updated in place.
                notificationManager.notify(R.id.
                        audio_download_notification,
                        notice);
            } else if ("com.brivoro.OSTDramaLoveO2OMP3Collection.FileDownloader.broadcast.CANCELLED"
                    .equals(action)) {
                final String fromUri = intent.getStringExtra(
                        "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0
                        || (!matches && !cache.containsItem(fromUri))) {
                    return;
                }
                // The CANCELLED state is reported to clients only through STATUS_CHANGE; there is
                // no separate cancelled broadcast for downloads.
                cache.setItemState(fromUri,
                        CacheItem.CacheStatus.CANCELLED);
                // Releases ownership the same way DOWNLOADED does, and the last owned download to
                // end triggers the save and leaves the foreground.
                if (matches || isDownloading(fromUri)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(fromUri);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        // save any changes we might have made
                        saveChangedCache();

                        stopForeground(true);
                    }
                }
            } else if ("com.brivoro.OSTDramaLoveO2OMP3Collection.FileDownloader.broadcast.ERROR"
                    .equals(action)) {
                final String fromUri = intent.getStringExtra(
                        "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0
                        || (!matches && !cache.containsItem(fromUri))) {
                    return;
                }
                // The ERROR state is broadcast as STATUS_CHANGE before the error broadcast that
                // follows.
                cache.setItemState(fromUri,
                        CacheItem.CacheStatus.ERROR);
                String message = intent.getStringExtra(
                        "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.ERROR_MESSAGE");
                // A non-empty downloader message is rebroadcast with the item's URI. Without one,
                // broadcastError sends an ERROR with an empty FILE.
                if (message != null && message.length() > 0) {
                    broadcastErrorMessage(fromUri, message);
                } else {
                    broadcastError();
                }
                // A failed download releases the foreground exactly like a completed or cancelled
                // one.
                if (matches || isDownloading(fromUri)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(fromUri);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        // save any changes we might have made
                        saveChangedCache();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receives status callbacks from the file loader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles the loader's four outcomes. MERGE_AND_DELETE separates a merge load, which folds
         * another file into the active cache, from a normal load of the current file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCacheLoader.broadcast.LOADED"
                    .equals(action)) {
                String filename = intent.getStringExtra(
                        "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeIfOpen = intent.getBooleanExtra(
                            "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.MERGE_AND_DELETE",
                            false);
                    boolean merged = false;
                    // For a merge load of a registered file other than the current one, that
                    // file's map becomes active and absorbs the old active contents. It is then
                    // registered under currentFile, its old file is deleted in the background, the
                    // name is marked not found, and its registry entry is dropped.
                    if (mergeIfOpen) {
                        // we're doing a merge operation, possibly over top
                        // of an existing cache file
                        if (!filename.equals(currentFile)) {
                            AudioCacheMap c = getCache(filename);
                            if (c != null) {
                                c.deleteCallback = deleteCallback;
                                c.statusListener = itemListener;
                                // The merge is skipped when both references are the same instance
                                // or there is no active cache.
                                if (c != cache && cache != null) {
                                    c.merge(cache);
                                }
                                cache = c;
                                // Registering under currentFile makes the next save of the current
                                // name write the merged contents.
                                registerCache(currentFile, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File oldFile = getFileStreamPath(filename);
                                final String oldPath = oldFile
                                        .getAbsolutePath();
                                if (oldFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onComplete(
                                                boolean updateReadyState) {
                                            // the result of the delete is ignored
                                        }
                                    });
                                    task.execute(oldPath);
                                }
                                // The merged-away name is remembered as not found in preferences,
                                // just as a merge load whose file was missing is.
                                markNotFound(AudioCacheService.this, filename);
                                // The map remains reachable under currentFile, so only the old
                                // name's entry goes away.
                                if (caches != null) {
                                    caches.remove(filename);
                                }
                                merged = true;
                            }
                        }
                    } else {
                        // this is a normal load order, so the saved data is
                        // to be applied to the active cache
                        if (filename.equals(currentFile)) {
                            // The name is already registered at this point. If its map differs
                            // from the active one, the current contents are merged in; if it is
                            // the same instance, only the callbacks are rebound.
                            switchCache(filename, true);

                            if (filename.equals(pendingLoadName)) {
                                pendingLoadName = "";
                            }
                            // Stamping the update time makes the loaded contents count as unsaved
                            // changes for the next check.
                            lastUpdateTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            loadingName = "";
                        }
                    }
                    // LOADED is sent with the merged-away file name, after the same timestamp
                    // update as a normal load.
                    if (merged) {
                        lastUpdateTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                    }
                }
            } else if ("com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCacheLoader.broadcast.CANCELLED"
                    .equals(action)) {
                String filename = intent.getStringExtra(
                        "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.FILENAME");
                // Only a cancel for the load being tracked is reported to clients; stale names are
                // ignored.
                if (filename != null && filename.equals(loadingName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingName = "";
                }
            } else if ("com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCacheLoader.broadcast.ERROR"
                    .equals(action)) {
                String filename = intent.getStringExtra(
                        "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.FILENAME");
                boolean mergeIfOpen = intent.getBooleanExtra(
                        "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.MERGE_AND_DELETE",
                        false);
                // Errors from merge loads are silent. An error for the tracked normal load sends
                // the detail-free ERROR broadcast.
                if (!mergeIfOpen && filename != null
                        && filename.equals(loadingName)) {
                    AudioCacheService.this.broadcastError();
                    loadingName = "";
                }
            } else if ("com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals(action)) {
                String filename = intent.getStringExtra(
                        "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.FILENAME");
                boolean mergeIfOpen = intent.getBooleanExtra(
                        "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.MERGE_AND_DELETE",
                        false);
                // A missing file during a merge is only remembered in preferences. For the tracked
                // normal load, it is reported as a generic error.
                if (mergeIfOpen) {
                    AudioCacheService.markNotFound(AudioCacheService.this,
                            filename);
                } else if (filename != null && filename.equals(loadingName)) {
                    AudioCacheService.this.broadcastError();
                    loadingName = "";
                }
            }
        }
    }

    /**
     * Receives callbacks from the updater receiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles results from the updater, which writes downloads into caches that are not
         * active. Only keys still in downloadingUris release the foreground count.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCacheUpdater.broadcast.SAVED"
                    .equals(action)) {
                String key = intent.getStringExtra(
                        "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(
                            "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(
                            "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.AUTOPLAY",
                            false);
                    // The autoplay intent travelled here through the extras copied into the
                    // updater request.
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra(
                                        "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // nothing to play
                            }
                        }
                    }
                    // Both branches broadcast DOWNLOADED; only a tracked key also lowers
                    // foregroundCount and, at zero, saves and leaves the foreground.
                    if (isDownloading(key)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveChangedCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCacheUpdater.broadcast.CANCELLED"
                    .equals(action)) {
                String key = intent.getStringExtra(
                        "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.KEY");
                // Cancelled updates for untracked keys are ignored, and tracked ones release the
                // foreground without any client broadcast.
                if (key != null && key.length() > 0
                        && isDownloading(key)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(key);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveChangedCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCacheUpdater.broadcast.ERROR"
                    .equals(action)) {
                String key = intent.getStringExtra(
                        "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.KEY");
                // Update errors are treated like cancellations: they release the foreground for
                // tracked keys and send no error broadcast.
                if (key != null && key.length() > 0
                        && isDownloading(key)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(key);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveChangedCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receiver of {@link AudioCacheSaver} result callbacks.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Handles saver results. Only results for pendingSaveName count, and any of SAVED,
         * CANCELLED or ERROR clears it and starts a deferred load if one is waiting.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCacheSaver.broadcast.SAVED"
                    .equals(action)) {
                String filename = intent.getStringExtra(
                        "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.FILENAME");
                // A result for another name belongs to a save that a later request replaced, so it
                // is ignored.
                if (filename == null
                    || !filename.equals(pendingSaveName)) {
                    return;
                }
                // The save time is stamped when the result arrives, which is what
                // hasChangedSinceSave compares against.
                lastSaveTime = System.currentTimeMillis();
                Intent savedIntent = new Intent();
                savedIntent.setAction(
                        "com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(
                        "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.FILENAME",
                        filename);
                AudioCacheService.this.broadcastManager.sendBroadcast(
                        savedIntent);
                pendingSaveName = "";
                // The deferred load starts only after the save finishes, so a load never begins
                // while that save is pending.
                if (pendingLoadName != null && pendingLoadName.length() > 0) {
                    startLoader(pendingLoadName);
                    pendingLoadName = "";
                }
            } else if ("com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCacheSaver.broadcast.CANCELLED"
                    .equals(action)) {
                String filename = intent.getStringExtra(
                        "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    // Uses the shared CANCELLED action, the same one loader cancellations use.
                    broadcastCancelled(filename);
                    pendingSaveName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCacheSaver.broadcast.ERROR"
                    .equals(action)) {
                String filename = intent.getStringExtra(
                        "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    // Save errors use the detail-free ERROR broadcast, so clients cannot tell them
                    // from load errors.
                    broadcastError();
                    pendingSaveName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public final boolean queueDownload(String remoteUri) {
        // Queues the URI with no forced replacement, no autoplay and no autoplay intent.
        return downloadWithOptions(remoteUri, false, false, null);
    }

    @Override
    public final boolean downloadWithOptions(String remoteUri, boolean replaceItem,
            boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already being downloaded returns true at once. The foreground count is raised
        // only below, when a download is handed to the downloader.
        if (isDownloading(remoteUri)) {
            return true;
        }
        // A null cache, which is the case after onDestroy, or a null or empty URI fails without
        // side effects.
        if (this.cache == null || remoteUri == null || remoteUri.length() <= 0) {
            return false;
        }
        // A cached item whose file still exists is set READY and announced as ALREADY_IN_CACHE. If
        // the file is gone, the code falls through and downloads the item again.
        if (!replaceItem && this.cache.isItemCached(remoteUri)) {
            String path = this.cache.getItemPath(remoteUri);
            if (new File(path).exists()) {
                this.cache.setItemState(remoteUri, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(remoteUri, path);
                return true;
            }
        }
        // With no network, this returns false before the item is queued, so its state is left as
        // it was.
        if (!NetworkChecker.isAvailable()) {
            return false;
        }
        // The QUEUED state stamps lastUpdateTime through the item listener.
        this.cache.setItemState(remoteUri, CacheItem.CacheStatus.QUEUED);
        File saveDir = new File(this.cache.getCachePath());
        // mkdirs creates any missing parent directories, and its return value is not checked.
        saveDir.mkdirs();
        // A new item path is created and stored for each download, replacing any earlier path for
        // the URI.
        String downloadPath = this.cache.createItemPath(remoteUri);
        this.cache.setItemPath(remoteUri, downloadPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.FROM_URI",
                remoteUri);
        intent.putExtra(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.TO_PATH",
                this.cache.getItemPath(remoteUri));
        intent.putExtra(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.ACCEPT_HEADER",
                "audio/*");
        intent.putExtra(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.AUTOPLAY",
                autoplay);
        // Recording the active file name lets the downloader receiver tell whether the result
        // belongs to the active cache or must go to the updater.
        intent.putExtra(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.AUDIO_CACHE_FILENAME",
                currentFile);
        intent.putExtra(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.TIMESTAMP",
                System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra(
                    "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.AUTOPLAY_INTENT",
                    autoplayIntent);
        }
        // The downloader is always told OVERWRITE false. replaceItem only decided above whether an
        // existing cached file ends the call early.
        intent.putExtra(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.OVERWRITE",
                false);

        /* avoid downloading website HTML content as files if the site isn't
         * properly set up */
        ArrayList<String> disallowedTypes = new ArrayList<String>();
        disallowedTypes.add("text/html");
        intent.putStringArrayListExtra(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.UNACCEPTABLE_MIME_TYPES",
                disallowedTypes);
        // The foreground starts before the downloader, and each queued download adds one to
        // foregroundCount.
        startForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());
        startService(intent);
        // The URI is tracked after the downloader starts, so later calls for it return true early.
        trackDownload(remoteUri);
        return true;
    }

    @Override
    public final void setStatusListener(AudioCacheManager.StatusListener listener) {
        this.statusListener = listener;
    }

    @Override
    public final boolean deleteItem(final String key) {
        // Deleting requires a cached item; being local, it needs no network. In every other case
        // nothing changes and false is returned.
        if (this.cache != null && key != null && key.length() > 0
                && this.cache.isItemCached(key)) {
            // An item with no stored path returns true without any state change.
            final String path = this.cache.getItemPath(key);
            if (path != null && path.length() > 0) {
                // If the file exists, it is deleted on a background task. Success clears the
                // cached flag, sets READY and broadcasts DELETED, while failure broadcasts an
                // error naming the path. A missing file has its flags cleared at once, and clients
                // learn of it only through STATUS_CHANGE.
                if (new File(path).exists()) {
                    FileDeleteTask task = new FileDeleteTask(
                            new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onComplete(boolean updateReadyState) {
                            if (updateReadyState) {
                                AudioCacheService.this.cache
                                        .setItemCached(key, false);
                                AudioCacheService.this.cache
                                        .setItemState(key,
                                                CacheItem.CacheStatus.READY);
                                AudioCacheService.this.broadcastDeleted(key,
                                        path);
                            } else {
                                AudioCacheService.this
                                        .broadcastErrorMessage(key,
                                                getString(
                                                        R.string.unable_to_delete_file,
                                        path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    this.cache.setItemCached(key, false);
                    this.cache.setItemState(key, CacheItem.CacheStatus.READY);
                }
            }
            // True means the delete was accepted, not that it has finished.
            return true;
        }
        return false;
    }

    /**
     * A null URI or an empty tracking set gives false.
     */
    final boolean isDownloading(String remoteUri) {
        return (this.downloadingUris != null && remoteUri != null
                && this.downloadingUris.contains(remoteUri));
    }

    /**
     * This and the methods below forward to the active cache, and return a default when it is null
     * after onDestroy.
     */
    @Override
    public final void setItemProgress(String key, int progress) {
        if (this.cache != null) {
            this.cache.setItemProgress(key, progress);
        }
    }

    @Override
    public final void setItemState(String key, CacheItem.CacheStatus state) {
        if (this.cache != null) {
            this.cache.setItemState(key, state);
        }
    }

    @Override
    public final void setItemProgressState(String key, int progress,
            CacheItem.CacheStatus state) {
        if (this.cache != null) {
            this.cache.setItemProgressState(key, progress, state);
        }
    }

    @Override
    public final CacheItem getItem(String key) {
        if (this.cache != null) {
            return this.cache.getItem(key);
        }
        // With no active cache an empty item is returned instead of null.
        return CacheItem.empty();
    }

    @Override
    public final boolean containsItem(String key) {
        if (this.cache != null) {
            return this.cache.containsItem(key);
        }
        return false;
    }

    @Override
    public final boolean isItemCached(String key) {
        if (this.cache != null) {
            return this.cache.isItemCached(key);
        }
        return false;
    }

    @Override
    public final String getCachePath() {
        if (this.cache != null) {
            return this.cache.getCachePath();
        }
        // With no active cache, the path, item path and key getters all return an empty string.
        return "";
    }

    @Override
    public final String getItemPath(String key) {
        if (this.cache != null) {
            return this.cache.getItemPath(key);
        }
        return "";
    }

    @Override
    public final String getItemKey(String key) {
        if (this.cache != null) {
            return this.cache.getItemKey(key);
        }
        return "";
    }

    /**
     * The flag set here is the item's cached flag in the active cache.
     */
    @Override
    public final void setItemFlag(String key, boolean value) {
        if (this.cache != null) {
            this.cache.setItemCached(key, value);
        }
    }

}
