/*
 * Names the loading, expanding and saving stages of playlist work, with their in-progress, failed,
 * cancelled and finished outcomes.
 */
package com.brivoro.OSTDramaLoveO2OMP3Collection;

/**
 * The states of the playlist manager's work, as it persists them.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, ERROR_EXPANDING, CANCELLED_EXPANDING, EXPANDED,
    SAVING, ERROR_SAVING, SAVED
}
