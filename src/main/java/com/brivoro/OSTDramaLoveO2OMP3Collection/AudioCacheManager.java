/*
 * Declares the operations clients of the audio cache service may call on items addressed by key,
 * and the listener told of status changes; it defines no behaviour itself.
 */
package com.brivoro.OSTDramaLoveO2OMP3Collection;

import android.app.PendingIntent;

/**
 * The operations that clients of the audio cache service may call.
 */
public interface AudioCacheManager {
    /**
     * Told about each change of an item's status.
     */
    interface StatusListener {
        /**
         * AudioCacheMap calls this only when an item's status really changes, and it does so while
         * holding its own lock, so the map stays locked until this returns.
         */
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    boolean queueDownload(String remoteUri);

    boolean downloadWithOptions(String remoteUri, boolean replaceItem,
            boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteItem(String key);

    void setItemProgress(String key, int progress);

    void setItemState(String key, CacheItem.CacheStatus state);

    void setItemProgressState(String key, int progress,
            CacheItem.CacheStatus state);

    CacheItem getItem(String key);

    boolean containsItem(String key);

    boolean isItemCached(String key);

    String getCachePath();

    String getItemPath(String key);

    String getItemKey(String key);

    void setItemFlag(String key, boolean value);

    void setStatusListener(StatusListener listener);
}
