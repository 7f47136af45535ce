/*
 * Names the states a playlist manager records while loading, expanding and saving a playlist, plus
 * UNKNOWN outside those three groups.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

/**
 * What a playlist manager did last. The managers store the name in their preferences and read it
 * back with valueOf, so the names stay as they are.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
