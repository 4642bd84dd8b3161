/*
 * Runs the audio cache service and its helper services against a local HTTP server, checking
 * downloads, failures, saving and loading cache files, merging, the file downloader's overwrite
 * rule and the updater's edits to saved caches. Host.start delivers every service intent the app
 * starts along the way, so when it returns, each download or file operation has finished and its
 * broadcasts are recorded.
 */
package com.brivoro.OSTDramaLoveO2OMP3Collection;

import static com.brivoro.OSTDramaLoveO2OMP3Collection.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheWorkersTest {
    private HttpServer srv;
    private Host h;
    private AudioCacheService svc;

    /** Serves each path as its own text: "/no..." as 404, "*.html" as text/html, else audio. */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        srv.createContext("/", x -> {
            String p = x.getRequestURI().getPath();
            x.getResponseHeaders().set("Content-Type", p.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The declared length equals the path's length, matching the bytes written next, so a
            // downloaded file's content shows which URL it came from.
            x.sendResponseHeaders(p.startsWith("/no") ? 404 : 200, p.length());
            x.getResponseBody().write(p.getBytes());
            x.close();
        });
        srv.start();
        h = new Host();
        svc = h.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        srv.stop(0);
        svc.onDestroy();
    }

    private String url(String p) {
        return "http://127.0.0.1:" + srv.getAddress().getPort() + p;
    }

    private String extra(String action, String name) {
        Intent i = h.last(action);
        // Returns null when the action was never broadcast, so a missing broadcast does not throw
        // here.
        return i == null ? null : i.getStringExtra(Host.APP + "extra." + name);
    }

    private String download(String p) throws Exception {
        // Earlier broadcasts are cleared so that extra and last see only this download's
        // broadcasts.
        h.broadcasts.clear();
        String u = url(p);
        h.start(Host.intent(AudioCacheService.class, "AudioCache.action.DOWNLOAD", "extra.FROM_URI", u));
        return u;
    }

    private void cacheCmd(String action, String file) throws Exception {
        // Host.intent prefixes the extra name, so only the short form is given.
        h.start(Host.intent(AudioCacheService.class, "AudioCache.action." + action, "extra.FILENAME", file));
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void downloadsTracks() throws Exception {
        for (String p : new String[] {"/t1.mp3", "/t2.mp3"}) {
            String u = download(p);
            CacheItem it = svc.getItem(u);
            // Each download ends cached with status DOWNLOADED, in a file under the cache folder
            // whose content is the served path.
            assertTrue(it.isCached());
            assertEquals(DOWNLOADED, it.getStatus());
            assertTrue(it.getPath().startsWith(svc.getCachePath()));
            assertEquals(p, read(it.getPath()));
            assertEquals(u, extra("AudioCache.broadcast.DOWNLOADING", "FROM_URI"));
            assertEquals(it.getPath(), extra("AudioCache.broadcast.DOWNLOADED", "TO_PATH"));
        }
    }

    @Test
    public void failedDownloadsKeepNoFile() throws Exception {
        // A 404 response and an HTML page both count as failed downloads.
        for (String p : new String[] {"/no.mp3", "/page.html"}) {
            String u = download(p);
            assertEquals(ERROR, svc.getItem(u).getStatus());
            assertFalse(svc.isItemCached(u));
            assertEquals(u, extra("AudioCache.broadcast.ERROR", "FILE"));
            assertFalse(extra("AudioCache.broadcast.ERROR", "ERROR_MESSAGE").isEmpty());
            assertNull(h.last("AudioCache.broadcast.DOWNLOADED"));
            // The item still has a path, but no file is left at it.
            assertFalse(new File(svc.getItemPath(u)).exists());
        }
    }

    @Test
    public void savesAndLoadsCache() throws Exception {
        String u = download("/s.mp3");
        String path = svc.getItemPath(u);
        cacheCmd("SAVE_CACHE", "saved1");
        assertTrue(h.context.getFileStreamPath("saved1").exists());
        assertEquals("saved1", extra("AudioCache.broadcast.SAVED", "FILENAME"));
        // Switching to the registered file starts a load that only h.run delivers, so the item
        // reads as uncached until then, and afterwards as cached at its old path.
        AudioCacheService.registerCache("saved1", null);
        svc.switchCache("saved1", false);
        assertFalse(svc.isItemCached(u));
        h.run();
        assertTrue(svc.isItemCached(u));
        assertEquals(path, svc.getItemPath(u));
        assertEquals("saved1", extra("AudioCache.broadcast.LOADED", "FILENAME"));
        h.broadcasts.clear();
        // Loading a file that does not exist ends in the cache's ERROR broadcast.
        cacheCmd("LOAD_CACHE", "missing1");
        assertNotNull(h.last("AudioCache.broadcast.ERROR"));
    }

    @Test
    public void downloadForEarlierCacheFileIsRecordedThere() throws Exception {
        // The download is queued while upA is current and runs only after the switch to upB, yet
        // its result must be written into upA's file.
        svc.switchCache("upA", false);
        h.run();
        String u = url("/u.mp3");
        assertTrue(svc.queueDownload(u));
        svc.switchCache("upB", false);
        h.run();
        assertEquals(u, extra("AudioCache.broadcast.DOWNLOADED", "FROM_URI"));
        AudioCacheMap a = new AudioCacheMap(9, null);
        try (InputStream in = h.context.openFileInput("upA")) {
            a.load(in);
        }
        assertTrue(a.isItemCached(u));
        assertEquals("/u.mp3", read(a.getItemPath(u)));
    }

    @Test
    public void mergeLoadJoinsCachesAndDeletesFile() throws Exception {
        AudioCacheMap other = new AudioCacheMap(9, null);
        other.setItemPath("k2", "/p2");
        other.setItemCached("k2", true);
        try (OutputStream o = h.context.openFileOutput("merged1", 0)) {
            other.save(o);
        }
        String u = download("/m.mp3");
        // The loader merges merged1 into the current cache: the downloaded item stays, k2 arrives
        // with its path, and the file is removed afterwards.
        h.start(Host.intent(AudioCacheLoader.class, null, "extra.FILENAME", "merged1",
                "extra.MERGE_AND_DELETE", true));
        assertTrue(svc.isItemCached(u));
        assertTrue(svc.isItemCached("k2"));
        assertEquals("/p2", svc.getItemPath("k2"));
        File f = h.context.getFileStreamPath("merged1");
        // The file's removal may come later, so the main looper is idled for up to five seconds
        // until the file is gone.
        for (long end = System.currentTimeMillis() + 5000; f.exists() && System.currentTimeMillis() < end;) {
            Thread.sleep(10);
            h.idle();
        }
        assertFalse(f.exists());
    }

    @Test
    public void downloaderOverwritesOnlyWhenAsked() throws Exception {
        // The target folders do not exist yet, so the downloader must create them.
        String to = new File(h.context.getCacheDir(), "new/dir/a.mp3").getPath();
        // Each row holds a path, an overwrite flag and the expected content: /b without overwrite
        // leaves /a's content, /c with overwrite replaces it, and DOWNLOADED is broadcast every
        // time.
        String[][] runs = {{"/a", "false", "/a"}, {"/b", "false", "/a"}, {"/c", "true", "/c"}};
        for (String[] r : runs) {
            h.start(Host.intent(FileDownloader.class, null, "extra.FROM_URI", url(r[0]),
                    "extra.TO_PATH", to, "extra.OVERWRITE", Boolean.valueOf(r[1])));
            assertEquals(r[2], read(to));
            assertEquals(url(r[0]), extra("FileDownloader.broadcast.DOWNLOADED", "FROM_URI"));
        }
    }

    @Test
    public void updaterKeepsFileItemsOrRefusesUnreadableFile() throws Exception {
        AudioCacheMap m = new AudioCacheMap(9, null);
        m.setItemCached("k1", true);
        try (OutputStream o = h.context.openFileOutput("upC", 0)) {
            m.save(o);
        }
        try (OutputStream o = h.context.openFileOutput("junk1", 0)) {
            o.write("junk".getBytes());
        }
        for (String f : new String[] {"upC", "junk1"}) {
            // Both files get the same SET_DOWNLOADED edit, which adds k2 at /p.
            h.start(Host.intent(AudioCacheUpdater.class, "AudioCacheUpdater.action.SET_DOWNLOADED",
                    "extra.AUDIO_CACHE_FILENAME", f, "extra.KEY", "k2", "extra.PATH", "/p"));
        }
        m = new AudioCacheMap(9, null);
        try (InputStream in = h.context.openFileInput("upC")) {
            m.load(in);
        }
        // upC keeps k1 and gains k2, while the unreadable junk1 yields an ERROR naming k2 and
        // stays unchanged.
        assertTrue(m.isItemCached("k1") && m.isItemCached("k2"));
        assertEquals("k2", extra("AudioCacheUpdater.broadcast.ERROR", "KEY"));
        assertEquals("junk", read(h.context.getFileStreamPath("junk1").getPath()));
        // Loading junk1 fails in both the loader and the cache service, and no cache is kept under
        // that name.
        cacheCmd("LOAD_CACHE", "junk1");
        assertEquals("junk1", extra("AudioCacheLoader.broadcast.ERROR", "FILENAME"));
        assertNotNull(h.last("AudioCache.broadcast.ERROR"));
        assertNull(AudioCacheService.getCache("junk1"));
    }
}
