/*
 * Plain states with no fields: LOAD and EXPAND each have running, done, cancelled and error
 * states, and SAVE has no cancelled one.
 */
package com.quanevia.app;

/**
 * Where a playlist manager is in its LOAD / EXPAND / SAVE work. The managers store the name in
 * their shared preferences ("STATUS") and send it in broadcasts, so names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
