package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

/**
 * What a playlist manager last did with its playlist. It is stored by name in the manager's
 * preferences, so the names must stay as they are.
 */
public enum PlaylistStatus {
    /**
     * Each operation has a running state and then its outcomes; saving has no cancelled outcome.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
