/*
 * Holds one cache entry's key, local path, completeness flag, status and progress. AudioCacheMap
 * writes the package-private fields under its own lock, and other code reads them through the
 * final getters.
 */
package com.brivoro.OSTDramaLoveO2OMP3Collection;

/**
 * One item of an {@link AudioCacheMap}: a remote URI and the local file that
 * holds its downloaded content.
 */
public class CacheItem {
    /**
     * The states an item goes through while it is queued and downloaded.
     */
    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * The item key, which is the remote URI.
     */
    String key;

    /**
     * The local file path of the item.
     */
    String path;

    /**
     * Whether the file at {@link #path} holds the whole content.
     */
    boolean cached;

    CacheStatus status = CacheStatus.READY;

    /**
     * Stored and saved as given; nothing here bounds its range.
     */
    int progress;

    CacheItem(String key, String path) {
        this.key = key;
        this.path = path;
    }

    /**
     * Gets an item that stands for "no item".
     *
     * @return a new item with an empty key and path
     */
    public static CacheItem empty() {
        // A fresh item is made on each call, so changing one cannot alter another caller's.
        return new CacheItem("", "");
    }

    public final String getPath() {
        return path;
    }

    public final boolean isCached() {
        return cached;
    }

    public final CacheStatus getStatus() {
        return status;
    }

    public final int getProgress() {
        return progress;
    }
}
