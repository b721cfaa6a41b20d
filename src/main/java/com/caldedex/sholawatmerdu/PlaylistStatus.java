package com.caldedex.sholawatmerdu;

/**
 * The states a playlist manager goes through. The managers store the name of the latest one in
 * their shared preferences, where the static status helpers read it.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
