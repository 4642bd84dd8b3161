/*
 * Holds a playlist header and its ordered tracks, built in two ways: PlaylistStore reads or writes
 * one as a binary app-private file, and PlaylistExpander builds one from parallel arrays. Both
 * helpers keep a volatile state that another thread can set to CANCELLED, and they check it
 * between tracks. A cancelled load keeps the store's earlier playlist, while a cancelled expansion
 * keeps the tracks added so far. The package-private Playlist constructor takes the store's result
 * once its load has finished.
 */
package com.brivoro.OSTDramaLoveO2OMP3Collection;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its header (id, name, title, description, author, artwork) and
 * its tracks, in play order.
 */
public class Playlist {
    String id, name, title, description, author, artwork;

    final List<Track> tracks = new ArrayList<Track>();

    /**
     * One track of a playlist.
     */
    static class Track {
        /**
         * Final fields make a track unchangeable, so several playlists can share the same Track
         * objects, as the copying constructors do.
         */
        final String file, title, description, type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    private Playlist(String id, String name, String title, String description,
            String author, String artwork) {
        this.id = id;
        this.name = name;
        this.title = title;
        this.description = description;
        this.author = author;
        this.artwork = artwork;
    }

    /**
     * Makes the playlist that a store has loaded.
     *
     * @param store a store whose load has finished
     * @param context unused
     * @param flags unused; callers pass 0
     */
    Playlist(PlaylistStore store, Context context, byte flags) {
        // The store's playlist must be set, by a finished load or by the store's constructor. Its
        // header is copied, and its tracks are added to a new list that shares the Track objects.
        this(store.playlist.id, store.playlist.name, store.playlist.title,
                store.playlist.description, store.playlist.author, store.playlist.artwork);
        this.tracks.addAll(store.playlist.tracks);
    }

    /**
     * Reads and writes a playlist as a private file of the app: a magic number,
     * the save time, the header, the track count, then each track's file, title,
     * description and type. Each string is written after a flag telling whether
     * it is null.
     */
    public static class PlaylistStore {
        enum StoreState { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        /**
         * Marks the start of a playlist file.
         */
        private static final int FILE_MAGIC = 0x504c5331;

        /**
         * May be set to CANCELLED from another thread; a load stops between
         * tracks when it sees that.
         */
        volatile StoreState state = StoreState.PENDING;

        /**
         * When the playlist was saved, as {@link System#currentTimeMillis}.
         */
        long savedTimeMillis;

        /**
         * The playlist to save, or the one loaded.
         */
        private Playlist playlist;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads a playlist file. The state ends FINISHED, or FAILED if the
         * file is not a playlist, or CANCELLED if cancelled meanwhile.
         *
         * @throws java.io.FileNotFoundException if there is no such file
         * @throws IOException if it cannot be read
         */
        void load(Context context, String filename) throws IOException {
            this.state = StoreState.RUNNING;
            DataInputStream in = new DataInputStream(
                    new BufferedInputStream(context.openFileInput(filename)));
            try {
                // A wrong magic number sets FAILED and returns without throwing, leaving the
                // earlier playlist in place.
                if (in.readInt() != FILE_MAGIC) {
                    this.state = StoreState.FAILED;
                    return;
                }
                this.savedTimeMillis = in.readLong();
                // Java evaluates arguments left to right, so the six reads take id, name, title,
                // description, author and artwork in file order.
                Playlist read = new Playlist(readString(in), readString(in),
                        readString(in), readString(in), readString(in), readString(in));
                // A count of 0 or less reads no tracks; each track is four strings read in the
                // same order save writes them.
                for (int i = in.readInt(); i > 0; i--) {
                    // On cancel the method returns with the state still CANCELLED and drops the
                    // partial list, so playlist keeps its earlier value.
                    if (isCancelled()) {
                        return;
                    }
                    read.tracks.add(new Track(readString(in), readString(in),
                            readString(in), readString(in)));
                }
                // The playlist is replaced only after every track is read, so a load that throws
                // or stops early leaves the old one.
                this.playlist = read;
                this.state = StoreState.FINISHED;
            } finally {
                in.close();
            }
        }

        /**
         * Writes the playlist to a file, replacing it, and records the time.
         *
         * @throws IOException if it cannot be written
         */
        void save(Context context, String filename) throws IOException {
            this.state = StoreState.RUNNING;
            // The time is taken before writing, so the field and the file hold the same value.
            this.savedTimeMillis = System.currentTimeMillis();
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)));
            try {
                // The store must have a playlist, from the constructor or an earlier load.
                Playlist p = this.playlist;
                out.writeInt(FILE_MAGIC);
                out.writeLong(this.savedTimeMillis);
                writeStrings(out, p.id, p.name, p.title, p.description, p.author, p.artwork);
                out.writeInt(p.tracks.size());
                for (Track track : p.tracks) {
                    writeStrings(out, track.file, track.title, track.description, track.type);
                }
            } finally {
                // Closing flushes the buffered stream into the file; FINISHED is set only after
                // that succeeds.
                out.close();
            }
            this.state = StoreState.FINISHED;
        }

        boolean isCancelled() {
            return this.state == StoreState.CANCELLED;
        }

        /**
         * The flag is read first: false means null and no string follows, matching writeStrings.
         */
        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeStrings(DataOutputStream out, String... values)
                throws IOException {
            for (String value : values) {
                // For example, a null title writes only false, while Rock writes true and then the
                // modified UTF-8 of Rock; writeUTF throws for strings past 65535 encoded bytes.
                out.writeBoolean(value != null);
                if (value != null) {
                    out.writeUTF(value);
                }
            }
        }
    }

    /**
     * Makes a playlist of a header and parallel arrays of track files, titles,
     * descriptions and types.
     */
    public static class PlaylistExpander {
        enum ExpanderState { PENDING, RUNNING, CANCELLED, FINISHED }

        /**
         * May be set to CANCELLED from another thread; an expansion stops
         * between tracks when it sees that.
         */
        volatile ExpanderState state = ExpanderState.PENDING;

        private final String id, name;

        String title, description, author, artwork;

        private final List<Track> tracks = new ArrayList<Track>();

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per entry of the arrays, which must be of equal length.
         *
         * @return this expander, for {@link #build}
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            this.state = ExpanderState.RUNNING;
            // Each other array must have at least files.length entries, or indexing throws; extra
            // entries are ignored.
            for (int i = 0; i < files.length; i++) {
                // On cancel the tracks added so far stay, and build will use them.
                if (isCancelled()) {
                    return this;
                }
                this.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Calling expand again appends further tracks after the earlier ones.
            this.state = ExpanderState.FINISHED;
            return this;
        }

        /**
         * Makes the playlist of the header and the tracks expanded so far.
         */
        Playlist build() {
            // The header fields title, description, author and artwork are whatever the caller set
            // before this call, or null if never set.
            Playlist playlist = new Playlist(this.id, this.name, this.title,
                    this.description, this.author, this.artwork);
            playlist.tracks.addAll(this.tracks);
            return playlist;
        }

        void cancel() {
            this.state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return this.state == ExpanderState.CANCELLED;
        }
    }
}
