/*
 * Tests the audio cache service on one Robolectric host: answering downloads of items already
 * cached, deleting, evicting past the cache size, notifying bound clients, and the cache map's
 * merge, save, load and path naming. Items are planted directly in the service's map, each with a
 * real empty file, so these tests use no network.
 */
package com.brivoro.OSTDramaLoveO2OMP3Collection;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private Host h;
    private AudioCacheService svc;

    @Before
    public void setUp() {
        h = new Host();
        svc = h.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        svc.onDestroy();
    }

    /** Puts a cached item with a real file into the service's cache. */
    private File cached(String uri) throws IOException {
        // Gets a new path for the URI, creates its folders and an empty file there, then records
        // that path and marks the item cached.
        File f = new File(svc.cache.createItemPath(uri));
        f.getParentFile().mkdirs();
        assertTrue(f.createNewFile());
        svc.cache.setItemPath(uri, f.getPath());
        svc.setItemFlag(uri, true);
        return f;
    }

    @Test
    public void downloadOfCachedItemAnswersAlreadyInCache() throws Exception {
        File f = cached("http://127.0.0.1/a.mp3");
        // Because the item is already cached, the service must reply at once with its path and
        // mark it READY, without a foreground notification or any further started service.
        h.start(Host.intent(AudioCacheService.class, "AudioCache.action.DOWNLOAD",
                "extra.FROM_URI", "http://127.0.0.1/a.mp3"));
        Intent b = h.last("AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(f.getPath(), b.getStringExtra(Host.APP + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheStatus.READY, svc.getItem("http://127.0.0.1/a.mp3").getStatus());
        assertNull(shadowOf(svc).getLastForegroundNotification());
        assertNull(shadowOf(svc).getNextStartedService());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        File f = cached("http://127.0.0.1/b.mp3");
        h.start(Host.intent(AudioCacheService.class, "AudioCache.action.DELETE",
                "extra.FROM_URI", "http://127.0.0.1/b.mp3"));
        // The DELETED broadcast is awaited with settle, which keeps running posted and started
        // work until broadcasts stop.
        h.settle();
        Intent b = h.last("AudioCache.broadcast.DELETED");
        assertEquals("http://127.0.0.1/b.mp3", b.getStringExtra(Host.APP + "extra.FROM_URI"));
        assertFalse(f.exists());
        assertFalse(svc.isItemCached("http://127.0.0.1/b.mp3"));
    }

    @Test
    public void pastItsSizeTheLeastRecentlyUsedItemIsDeleted() throws Exception {
        // A map of size two reuses the service's delete callback, so an evicted item's file is
        // removed and DELETED is broadcast.
        svc.cache = new AudioCacheMap(2, svc.cache.deleteCallback);
        File first = cached("http://127.0.0.1/1.mp3");
        File second = cached("http://127.0.0.1/2.mp3");
        // Reading item 1 makes item 2 the least recently used, so adding item 3 as the third entry
        // evicts item 2 and keeps item 1.
        svc.getItem("http://127.0.0.1/1.mp3");
        cached("http://127.0.0.1/3.mp3");
        h.settle();
        Intent b = h.last("AudioCache.broadcast.DELETED");
        assertEquals(second.getPath(), b.getStringExtra(Host.APP + "extra.TO_PATH"));
        assertFalse(second.exists());
        assertTrue(first.exists());
        assertFalse(svc.containsItem("http://127.0.0.1/2.mp3"));
        assertTrue(svc.isItemCached("http://127.0.0.1/1.mp3"));
    }

    @Test
    public void boundClientHearsStatusChanges() {
        AudioCacheManager manager =
                ((ServiceBinder<AudioCacheService>) svc.onBind(new Intent())).getService();
        final List<String> heard = new ArrayList<>();
        manager.setStatusListener((key, status) -> heard.add(key + " " + status));
        // Three calls give only two notices: the listener hears QUEUED and then DOWNLOADING once,
        // while the progress value of 5 is still stored.
        manager.setItemState("k", CacheItem.CacheStatus.QUEUED);
        manager.setItemProgressState("k", 5, CacheItem.CacheStatus.DOWNLOADING);
        manager.setItemState("k", CacheItem.CacheStatus.DOWNLOADING);
        // Local broadcasts arrive through the main looper, so it is idled before the STATUS_CHANGE
        // broadcast is looked up.
        h.idle();
        assertEquals(List.of("k QUEUED", "k DOWNLOADING"), heard);
        assertEquals(5, manager.getItem("k").getProgress());
        assertEquals("DOWNLOADING", h.last("AudioCache.broadcast.STATUS_CHANGE")
                .getStringExtra(Host.APP + "extra.STATUS"));
    }

    @Test
    public void mergeSaveAndLoadKeepItems() throws Exception {
        AudioCacheMap a = new AudioCacheMap(8, null);
        AudioCacheMap b = new AudioCacheMap(8, null);
        a.setItemPath("x", "/old");
        a.setItemPath("y", "/y");
        b.setItemPath("x", "/new");
        b.setItemCached("x", true);
        // After merging, x takes b's path and cached flag, and y, which only a holds, is kept.
        a.merge(b);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        a.save(out);
        AudioCacheMap c = new AudioCacheMap(8, null);
        c.load(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("/new", c.getItemPath("x"));
        assertTrue(c.isItemCached("x"));
        assertEquals("/y", c.getItemPath("y"));
        // A key that was never stored gives an empty path, not null.
        assertEquals("", c.getItemPath("z"));
        try {
            // Five bytes that are not a saved map must make load fail with an IOException.
            c.load(new ByteArrayInputStream(new byte[] {1, 2, 3, 4, 5}));
            fail();
        } catch (IOException expected) {
            // not a cache file
        }
    }

    @Test
    public void itemPathsAreNewFilesInTheCacheFolder() throws IOException {
        AudioCacheMap m = new AudioCacheMap(8, null);
        // The name keeps the URI's last path segment without its query, placed after a prefix and
        // an underscore, in the cache folder.
        String p = m.createItemPath("http://h/x/song.mp3?k=1");
        assertEquals(m.getCachePath(), new File(p).getParent());
        assertTrue(p.endsWith("_song.mp3"));
        // A different URI with the same file name gets a different path.
        assertNotEquals(p, m.createItemPath("http://h/y/song.mp3"));
        new File(m.getCachePath()).mkdirs();
        new File(p).createNewFile();
        // Once a file exists at a path, asking again for the same URI gives a new path, so
        // existing files are not reused.
        assertNotEquals(p, m.createItemPath("http://h/x/song.mp3?k=1"));
        new File(p).delete();
    }
}
