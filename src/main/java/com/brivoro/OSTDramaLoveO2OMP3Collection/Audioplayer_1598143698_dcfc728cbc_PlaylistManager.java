/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a stored
 * playlist and checks its age. EXPAND fills the shared current playlist from string-array
 * resources and can then save it, while SAVE writes the current playlist to a file. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static helpers can query progress without a service instance, and results go out as local
 * broadcasts. CANCEL is handled in onStartCommand on the main thread; EXPAND and SAVE use whatever
 * the static currentPlaylist holds, so a LOAD or setCurrentPlaylist must come first.
 */
package com.brivoro.OSTDramaLoveO2OMP3Collection;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.brivoro.OSTDramaLoveO2OMP3Collection.Playlist.PlaylistExpander;
import com.brivoro.OSTDramaLoveO2OMP3Collection.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling loading, expansion, and saving playlists behavior.
 * <p/>
 * Intents must be created using {@link #buildLoadIntent} with "filename" parameter.
 */
public class Audioplayer_1598143698_dcfc728cbc_PlaylistManager extends IntentService {

    /**
     * The action and broadcast names below are built from this prefix, and getActionPrefix returns
     * it.
     */
    private static final String ACTION_PREFIX = "com.brivoro.OSTDramaLoveO2OMP3Collection.Audioplayer_1598143698_dcfc728cbc.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.brivoro.OSTDramaLoveO2OMP3Collection.PlaylistManager.extra.";
    private static final String PREFS_NAME = "com.brivoro.OSTDramaLoveO2OMP3Collection.Audioplayer_1598143698_dcfc728cbc.PlaylistManager";
    /**
     * Preference key under which setStatus stores the status enum name and readStatus reads it
     * back.
     */
    private static final String STATUS_KEY = "STATUS";

    private static class Actions {
        public static final String LOAD = ACTION_PREFIX + "action.LOAD";
        public static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
        public static final String SAVE = ACTION_PREFIX + "action.SAVE";
        public static final String CANCEL = ACTION_PREFIX + "action.CANCEL";
    }

    private static class Broadcasts {
        public static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
        public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
        public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
        public static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
        public static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
    }

    private static class Extras {
        public static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
        public static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
        public static final String FILENAME = EXTRA_PREFIX + "FILENAME";
        public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
        public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
        public static final String STATUS = EXTRA_PREFIX + "STATUS";
        public static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    }

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a service instance that may be destroyed between intents; EXPAND and
     * SAVE read it, while LOAD and EXPAND replace it.
     */
    private static Playlist currentPlaylist;

    // accessed from both the main thread and the worker thread
    private volatile PlaylistStore fileStore;
    private volatile PlaylistExpander expander;
    /**
     * Set only by onStartCommand on a CANCEL intent; LOAD checks it after loading and EXPAND
     * checks it before expanding.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, read by the broadcasts; persistStatus keeps the shared
     * copy for other components.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Without the explicit max age below, onHandleIntent would fall back to a default of one day.
     */
    static Intent buildLoadIntent(Context c, String filename) {
        Intent i = new Intent(Actions.LOAD, null, c, Audioplayer_1598143698_dcfc728cbc_PlaylistManager.class);

        i.putExtra(Extras.FILENAME, filename);

        // a max age of zero never reports the loaded playlist as stale
        i.putExtra(Extras.MAX_AGE_MILLISECS, 0L);

        return i;
    }

    /**
     * Returns a Playlist only when the load succeeds, was not cancelled and the file is young
     * enough; every other path returns null. A cancelled or FAILED store leaves the status as the
     * caller set it (LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        fileStore = new PlaylistStore();
        Playlist playlist = null;
        try {
            // Taken before the load, so time spent reading does not add to the measured age.
            long now = System.currentTimeMillis();
            fileStore.load(this, filename);
            if (fileStore.isCancelled() || fileStore.state == PlaylistStore.StoreState.FAILED) {
                // nothing to return; fall through
            } else {
                long age = now - fileStore.savedTimeMillis;
                // A negative age means the saved time lies in the future. Example: a max age of
                // one day (86,400,000 ms) and a file saved two days ago give age 172,800,000,
                // which exceeds it, so the status becomes STALE and null is returned; a max age of
                // 0 skips the check.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = new Playlist(fileStore, this, (byte) 0);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);   // notify the audio service of the loaded playlist
                }
            }
        } catch (FileNotFoundException e) {
            // Caught ahead of its superclass IOException, so a missing file reports NOT_FOUND
            // rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status last committed by setStatus, so callers see progress from any context; a
     * missing key yields UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null && prefs.contains(STATUS_KEY)) {
            // valueOf maps back the enum name written by persistStatus.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    public Audioplayer_1598143698_dcfc728cbc_PlaylistManager() {
        super("Audioplayer_1598143698_dcfc728cbc_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Actions.LOAD.equals(action)) {
                // Persisted before any work, so isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Extras.FILENAME);
                // Intents without this extra treat playlists older than one day as stale;
                // buildLoadIntent passes 0 to turn the check off.
                final long maxAgeMillis = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                boolean success = false;
                Playlist result = null;

                // A null or empty filename fails at once with ERROR_LOADING; the error broadcast
                // carries no filename when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    result = loadPlaylist(filename, maxAgeMillis);
                    success = result != null;

                    // Checked after the load and takes precedence over success, so a playlist that
                    // loaded anyway is dropped rather than stored. The expander check can see one
                    // left by an earlier EXPAND in this instance.
                    if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(success) {
                        if (result != null) {
                            // Stored before broadcasting, so receivers calling getCurrentPlaylist
                            // get the new playlist.
                            currentPlaylist = result;

                            Intent broadcast = new Intent();
                            broadcast.setAction(Broadcasts.PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcast.putExtra(Extras.FILENAME, filename);

                            broadcast.putExtra(Extras.PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING, or for LOADING when the
                        // store failed without throwing; the status extra tells receivers which.
                        Intent broadcast = new Intent();
                        broadcast.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcast.putExtra(Extras.STATUS, status.name());
                        broadcast.putExtra(Extras.FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }

            } else if (Actions.EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Uses the playlist left by an earlier LOAD, EXPAND or setCurrentPlaylist; with
                // none, ERROR_EXPANDING is broadcast.
                Playlist toExpand = currentPlaylist;
                Playlist result = null;

                String playlistId = null;
                int fileArrayResourceId = 0;
                int titleArrayResourceId = 0;
                int descriptionArrayResourceId = 0;
                int trackTypeArrayResourceId = 0;
                String saveFilename = null;
                boolean saveAfterExpanding = false;

                if(toExpand != null) {
                    playlistId = toExpand.id;

                    // Each id names a string-array resource read below; an absent extra gives 0.
                    fileArrayResourceId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
                    titleArrayResourceId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
                    descriptionArrayResourceId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
                    trackTypeArrayResourceId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
                    saveFilename = intent.getStringExtra(Extras.FILENAME);
                    // Saving needs both a non-empty filename and the flag. A null filename passes
                    // this test and then fails in savePlaylist with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
                }

                if (toExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // An earlier CANCEL stops the expansion before any resources are read, and the
                    // return skips the result handling below.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // Held in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            expander = new PlaylistExpander(toExpand.id, toExpand.name);
                            String[] files = res.getStringArray(fileArrayResourceId);
                            String[] titles = res.getStringArray(titleArrayResourceId);
                            String[] descriptions = res.getStringArray(descriptionArrayResourceId);
                            String[] trackTypes = res.getStringArray(trackTypeArrayResourceId);

                            // The expanded playlist keeps the source playlist's title,
                            // description, author and artwork.
                            expander.title = toExpand.title;
                            expander.description = toExpand.description;
                            expander.author = toExpand.author;
                            expander.artwork = toExpand.artwork;

                            result = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // Cancellation during expansion discards any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if(result != null) {
                            // EXPANDED is persisted and the new playlist made current before the
                            // broadcast goes out.
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(result);    // notify the audio service of the expanded playlist

                            Intent broadcast = new Intent();
                            broadcast.setAction(Broadcasts.PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = result;
                            broadcast.putExtra(Extras.PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadcast);
                            // The save runs after the EXPANDED broadcast and moves the status on
                            // to SAVING, then to SAVED or ERROR_SAVING.
                            if(saveAfterExpanding) {
                                savePlaylist(result, saveFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (Actions.SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                Playlist toSave = currentPlaylist;
                String filename = intent.getStringExtra(Extras.FILENAME);
                savePlaylist(toSave, filename);
            } else if (Actions.CANCEL.equals(action)) {
                // doesn't do anything; cancellation already set due to onStartCommand
            }
        }
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps
     * the playlist in a new PlaylistStore, writes it, and broadcasts PLAYLIST_SAVED or an error
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Held in fileStore while writing. onDestroy leaves it alone because the status is
            // SAVING, but a CANCEL still marks it cancelled.
            fileStore = new PlaylistStore(playlistToSave);
            try {
                fileStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the stored preference stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_KEY, this.status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(Broadcasts.PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(Extras.FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call right afterwards sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR carrying the current status name, so callers set the status first; the filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(Broadcasts.ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(Extras.STATUS, status.name());
        if(filename != null) {
            broadcast.putExtra(Extras.FILENAME, filename);
        }
        if(playlistId != null) {
            broadcast.putExtra(Extras.PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager; onCreate runs before any intent is delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These helpers read the persisted status rather than a live instance, so they work while the
     * service is stopped but report the last recorded state.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus state = readStatus(cw);
        return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus state = readStatus(cw);
        return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }

    @Override
    public void onDestroy() {
        // A store still loading is marked CANCELLED, but one being written while the status is
        // SAVING is left to finish.
        if((status != PlaylistStatus.SAVING) && fileStore != null && (fileStore.state == PlaylistStore.StoreState.PENDING || fileStore.state == PlaylistStore.StoreState.RUNNING)) {
            fileStore.state = PlaylistStore.StoreState.CANCELLED;
        }
        if(expander != null && (expander.state == PlaylistExpander.ExpanderState.PENDING || expander.state == PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued for the worker, so
        // CANCEL takes effect while a job is in progress; this is why the shared fields are
        // volatile.
        if(intent != null) {
            String action = intent.getAction();
            if(Actions.CANCEL.equals(action)) {
                cancelled = true;
                if(fileStore != null) {
                    fileStore.state = PlaylistStore.StoreState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
