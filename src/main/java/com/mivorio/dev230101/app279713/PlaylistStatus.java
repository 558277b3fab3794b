/*
 * Names the stages of loading, expanding and saving a playlist, with their in-progress, done and
 * error outcomes, and cancellation for the first two.
 */
package com.mivorio.dev230101.app279713;

/**
 * What Audio32851_PlaylistManager last did with the playlist. It is stored by name in
 * preferences and sent by name in broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
