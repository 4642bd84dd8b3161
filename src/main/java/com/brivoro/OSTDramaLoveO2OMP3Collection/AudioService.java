package com.brivoro.OSTDramaLoveO2OMP3Collection;

// PLACEHOLDER: to be written (issue 5)
public class AudioService {
    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }
}
