/*
 * The values group into loading, expanding and saving, each with an in-progress, success and error
 * value; only loading and expanding have a cancelled value.
 */
package com.caltatix.karolgsininternet;

/**
 * What a PlaylistManager is doing or last did. The names are stored in the preferences and sent
 * in broadcasts.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    // Loaded within the maximum age.
    FRESH,
    // Older than the maximum age, or dated in the future.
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
