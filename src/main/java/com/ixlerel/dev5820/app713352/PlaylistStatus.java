/*
 * The states of a playlist's load, expand and save steps, each with in-progress, done, error and,
 * for load and expand, cancelled values.
 */
package com.ixlerel.dev5820.app713352;

/**
 * Status of a playlist manager's last load, expand or save, as kept in its preferences.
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
