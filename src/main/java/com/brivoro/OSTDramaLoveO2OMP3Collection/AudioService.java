/*
 * Holds the single playlist the player uses in a static volatile field that both notifications
 * overwrite. The last playlist loaded or expanded wins, and a reader on any thread sees the newest
 * one.
 */
package com.brivoro.OSTDramaLoveO2OMP3Collection;

/**
 * The audio player's side of playlists: the playlist manager tells it of each
 * playlist it loads or expands, and it keeps that playlist as its own.
 */
public class AudioService {
    /**
     * The player's playlist; set on the manager's worker thread.
     */
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static Playlist getPlaylist() {
        return playlist;
    }
}
