/*
 * Drives the playlist manager service through Host to check loading, expanding, saving and
 * cancelling, reading results from its broadcasts and from the status it stores. The one-track
 * playlist that pl builds is the fixture, and dump flattens playlists to strings so two can be
 * compared field by field.
 */
package com.brivoro.OSTDramaLoveO2OMP3Collection;

import static com.brivoro.OSTDramaLoveO2OMP3Collection.Audioplayer_1598143698_dcfc728cbc_PlaylistManager.*;
import static org.junit.Assert.*;

import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final Class<?> PM = Audioplayer_1598143698_dcfc728cbc_PlaylistManager.class;
    /**
     * A prefixes the manager's actions and broadcasts and X prefixes its extras; Host.intent adds
     * the app prefix to both.
     */
    static final String A = "Audioplayer_1598143698_dcfc728cbc.PlaylistManager.", X = "PlaylistManager.extra.";
    final Host h = new Host();
    /**
     * The status helpers take a ContextWrapper, so the application context is cast to one.
     */
    final ContextWrapper cw = (ContextWrapper) h.context;

    static Playlist pl() {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("p1", "N");
        e.title = "T";
        return e.expand(new String[] {"f"}, new String[] {"t"}, new String[] {"d"}, new String[] {"y"}).build();
    }

    static String dump(Playlist p) {
        String s = p.id + p.name + p.title + p.description + p.author + p.artwork;
        for (Playlist.Track t : p.tracks) {
            s += "|" + t.file + t.title + t.description + t.type;
        }
        return s;
    }

    static Intent in(String action, Object... extras) {
        return Host.intent(PM, A + "action." + action, extras);
    }

    /**
     * Builds an EXPAND intent that names the four track arrays, then copies in extras from a
     * second intent so callers can add options.
     */
    Intent expand(Object... more) {
        Object[] ids = {X + "FILES_RES_ID", R.array.playlist_files, X + "TITLES_RES_ID", R.array.playlist_titles,
            X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions, X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types};
        Intent i = in("EXPAND", ids);
        // The second intent's action is unused; only its extras are copied.
        i.putExtras(in("", more));
        return i;
    }

    String extra(String broadcast, String name) {
        return h.last(A + "broadcast." + broadcast).getStringExtra(Host.APP + X + name);
    }

    Intent load(String file) {
        return buildLoadIntent(h.context, file);
    }

    @Test
    public void loads() throws Exception {
        new Playlist.PlaylistStore(pl()).save(h.context, "a");
        h.start(load("a"));
        assertEquals("p1", extra("PLAYLIST_LOADED", "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, readStatus(cw));
        assertEquals(dump(pl()), dump(getCurrentPlaylist()));
        assertSame(getCurrentPlaylist(), AudioService.getPlaylist());
        // A missing file ends as NOT_FOUND, and an empty file name ends as ERROR_LOADING.
        h.start(load("none"));
        assertEquals("NOT_FOUND", extra("PLAYLIST_NOT_LOADED", "STATUS"));
        h.start(load(""));
        assertEquals("ERROR_LOADING", extra("ERROR", "STATUS"));
        // After the sleep the saved file is older than 1 ms, so a maximum age of one millisecond
        // makes the load report STALE.
        Thread.sleep(20);
        h.start(load("a").putExtra(Host.APP + X + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", extra("PLAYLIST_NOT_LOADED", "STATUS"));
        assertFalse(isLoadingOrExpanding(cw));
    }

    @Test
    public void expands() throws Exception {
        setCurrentPlaylist(pl());
        // Expanding the one-track playlist from the resource arrays gives three tracks, hands the
        // same object to AudioService, then saves it as "e".
        h.start(expand(X + "SAVE_AFTER_EXPANDING", true, X + "FILENAME", "e"));
        assertEquals("p1", extra("PLAYLIST_EXPANDED", "PLAYLIST_ID"));
        Playlist p = getCurrentPlaylist();
        assertEquals(3, p.tracks.size());
        assertSame(p, AudioService.getPlaylist());
        assertEquals("audio/mpeg", p.tracks.get(2).type);
        assertEquals("e", extra("PLAYLIST_SAVED", "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, readStatus(cw));
        setCurrentPlaylist(null);
        // Without a current playlist, expansion ends in ERROR_EXPANDING.
        h.start(expand());
        assertEquals("ERROR_EXPANDING", extra("ERROR", "STATUS"));
        assertFalse(isExpanding(cw));
    }

    @Test
    public void savesAndLoadsBack() throws Exception {
        setCurrentPlaylist(pl());
        h.start(in("SAVE", X + "FILENAME", "s"));
        assertEquals("s", extra("PLAYLIST_SAVED", "FILENAME"));
        setCurrentPlaylist(null);
        h.start(load("s"));
        assertEquals(dump(pl()), dump(getCurrentPlaylist()));
        // An empty file name makes saving fail with ERROR_SAVING.
        h.start(in("SAVE", X + "FILENAME", ""));
        assertEquals("ERROR_SAVING", extra("ERROR", "STATUS"));
        assertFalse(isSavingOrExpanding(cw));
    }

    @Test
    public void cancelStopsLoadAndExpand() throws Exception {
        setCurrentPlaylist(pl());
        Audioplayer_1598143698_dcfc728cbc_PlaylistManager pm = h.service(Audioplayer_1598143698_dcfc728cbc_PlaylistManager.class);
        // Calling onStartCommand and onHandleIntent directly skips deliver, so the cancel is in
        // place before each job starts and both jobs report being cancelled.
        pm.onStartCommand(in("CANCEL"), 0, 1);
        pm.onHandleIntent(load("a"));
        h.idle();
        assertEquals("CANCELLED_LOADING", extra("ERROR", "STATUS"));
        pm.onHandleIntent(expand());
        h.idle();
        assertEquals("CANCELLED_EXPANDING", extra("ERROR", "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(cw));
    }

    @Test
    public void fileNotPlaylistIsNotLoaded() throws Exception {
        try (OutputStream o = h.context.openFileOutput("bad", 0)) {
            // Eight bytes that are not a saved playlist leave the status at LOADING: nothing is
            // loaded and the manager still reports loading.
            o.write(new byte[8]);
        }
        setCurrentPlaylist(null);
        h.start(load("bad"));
        assertEquals("LOADING", extra("PLAYLIST_NOT_LOADED", "STATUS"));
        assertNull(getCurrentPlaylist());
        assertTrue(isLoadingOrExpanding(cw));
    }
}
