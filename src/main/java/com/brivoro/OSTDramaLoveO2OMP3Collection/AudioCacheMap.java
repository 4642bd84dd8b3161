/*
 * Keeps CacheItem records in a LinkedHashMap in access order, so the front holds the least
 * recently used item. Once a put takes the size past maxItems, the front item is removed and its
 * file is deleted on a background thread by FileDeleteTask, with deleteCallback told on the main
 * thread. Setters create missing items on demand through item, and setItemState notifies
 * statusListener. save and load write and read the whole map as a binary file, merge copies
 * another map in, and the public methods lock on the map itself.
 */
package com.brivoro.OSTDramaLoveO2OMP3Collection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A bounded map of remote URIs to cached items. The least recently used item
 * is dropped, and its file deleted, when the map grows past its size.
 */
public class AudioCacheMap {
    /**
     * Told when the file of a dropped item has been deleted, or could not be.
     */
    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean updateReadyState);
    }

    /**
     * A cache that stands for "no cache".
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Marks the start of a cache file.
     */
    private static final int FILE_MAGIC = 0x41434d31;

    /**
     * Read once per change in setItemState; it is volatile so a listener set from another thread
     * is seen without taking the map lock.
     */
    volatile AudioCacheManager.StatusListener statusListener;

    volatile DeleteCallback deleteCallback;

    /**
     * The most items kept. With 0, as in EMPTY, every item put is dropped at once, because the map
     * is over size as soon as it holds one.
     */
    private final int maxItems;

    /**
     * Items in access order, the least recently used first.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxItems, DeleteCallback deleteCallback) {
        this.maxItems = maxItems;
        this.deleteCallback = deleteCallback;
        // The true argument picks access order, so get and put move an entry to the end but
        // containsKey does not.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap asks this after each insertion. With maxItems 2, a third put gives
                // size 3, so the eldest is removed; at most one item goes per insertion.
                if (size() <= AudioCacheMap.this.maxItems) {
                    return false;
                }
                deleteItemFile(eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Deletes the file of an item that was dropped from the cache.
     */
    private void deleteItemFile(CacheItem item) {
        final String key = item.key;
        final String path = item.path;
        // Items made by item or CacheItem.empty have an empty path and no file, so nothing is
        // deleted and the callback is not called.
        if (path == null || path.length() <= 0) {
            return;
        }
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void onComplete(boolean updateReadyState) {
                DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onDeleted(key, path, updateReadyState);
                }
            }
        }).execute(path);
    }

    /**
     * Gets the item of a key, adding a new one if there is none.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            // A new item starts with an empty path and READY status; save writes the path with
            // writeUTF, which needs a non-null string.
            item = new CacheItem(key, "");
            items.put(key, item);
        }
        return item;
    }

    /**
     * Takes the items of another cache in, replacing items of the same key.
     *
     * @param other the cache to take items from
     */
    public void merge(AudioCacheMap other) {
        List<CacheItem> taken;
        // The other map's items are copied out under its lock and put in under this one, so the
        // two locks are never held together.
        synchronized (other) {
            taken = new ArrayList<CacheItem>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem from : taken) {
                // Fresh copies are put in, so later changes in either map do not show in the
                // other. The copies go to the end in the other map's order, and past maxItems the
                // eldest items are dropped with their files.
                CacheItem item = new CacheItem(from.key, from.path);
                item.cached = from.cached;
                item.status = from.status;
                item.progress = from.progress;
                items.put(item.key, item);
            }
        }
    }

    public synchronized boolean containsItem(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized boolean isItemCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.cached;
    }

    /**
     * Gets the item of a key.
     *
     * @param key the remote URI
     * @return the item, or {@link CacheItem#empty()} if there is none
     */
    public synchronized CacheItem getItem(String key) {
        // A missing or null key gives a new empty item on each call, never null, so callers can
        // read its path and key directly; changes made to that item are not kept.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getItemPath(String key) {
        return getItem(key).path;
    }

    public synchronized String getItemKey(String key) {
        return getItem(key).key;
    }

    /**
     * Gets the folder of the cached files. On Android the temporary folder is
     * the app's own cache folder.
     *
     * @return the folder path
     */
    public String getCachePath() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache")
                .getPath();
    }

    /**
     * Makes a path in the cache folder, for a file that does not exist yet.
     *
     * @param uri the remote URI the file is for
     * @return the new file path
     */
    public String createItemPath(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = Integer.toHexString(uri.hashCode()) + "_"
                + name.replaceAll("[^A-Za-z0-9._-]", "_");
        File file = new File(getCachePath(), name);
        for (int i = 1; file.exists(); i++) {
            file = new File(getCachePath(), i + "_" + name);
        }
        return file.getPath();
    }

    public synchronized void setItemPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized void setItemCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setItemState(String key,
            CacheItem.CacheStatus status) {
        CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            AudioCacheManager.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setItemProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setItemProgressState(String key, int progress,
            CacheItem.CacheStatus status) {
        setItemProgress(key, progress);
        setItemState(key, status);
    }

    /**
     * Writes the items to a cache file.
     *
     * @param out the stream to write to; it is not closed
     * @throws IOException if writing fails
     */
    public synchronized void save(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(FILE_MAGIC);
        // Items go out in access order, least recently used first, so load puts them back in the
        // same order.
        data.writeInt(items.size());
        for (CacheItem item : items.values()) {
            data.writeUTF(item.key);
            data.writeUTF(item.path);
            data.writeBoolean(item.cached);
            data.writeUTF(item.status.name());
            data.writeInt(item.progress);
        }
        data.flush();
    }

    /**
     * Reads the items of a cache file into this cache.
     *
     * @param in the stream to read from; it is not closed
     * @throws IOException if it cannot be read or is not a cache file
     */
    public void load(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        if (data.readInt() != FILE_MAGIC) {
            throw new IOException("not a cache file");
        }
        int count = data.readInt();
        List<CacheItem> read = new ArrayList<CacheItem>();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem(data.readUTF(), data.readUTF());
            item.cached = data.readBoolean();
            try {
                // Status is stored by enum name, so renaming a CacheStatus constant makes older
                // files fail to load.
                item.status = CacheItem.CacheStatus.valueOf(data.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("unknown item status", e);
            }
            item.progress = data.readInt();
            read.add(item);
        }
        // All items are read before any is put, so a stream that fails part way leaves the map
        // unchanged.
        synchronized (this) {
            for (CacheItem item : read) {
                items.put(item.key, item);
            }
        }
    }
}
