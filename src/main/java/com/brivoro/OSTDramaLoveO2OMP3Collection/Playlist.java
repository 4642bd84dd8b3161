package com.brivoro.OSTDramaLoveO2OMP3Collection;

import android.content.Context;

import java.io.IOException;

// PLACEHOLDER: to be written (issue 5)
public class Playlist {
    String id, name, title, description, author, artwork;

    Playlist(PlaylistStore store, Context context, byte flags) {
    }

    public static class PlaylistStore {
        enum StoreState { PENDING, RUNNING, CANCELLED, FAILED }
        volatile StoreState state = StoreState.PENDING;
        long savedTimeMillis;
        PlaylistStore() {
        }
        PlaylistStore(Playlist p) {
        }
        void load(Context c, String filename) throws IOException {
        }
        void save(Context c, String filename) throws IOException {
        }
        boolean isCancelled() {
            return false;
        }
    }

    public static class PlaylistExpander {
        enum ExpanderState { PENDING, RUNNING }
        volatile ExpanderState state = ExpanderState.PENDING;
        String title, description, author, artwork;
        PlaylistExpander(String id, String name) {
        }
        PlaylistExpander expand(String[] f, String[] t, String[] d, String[] ty) {
            return this;
        }
        Playlist build() {
            return null;
        }
        void cancel() {
        }
        boolean isCancelled() {
            return false;
        }
    }
}
