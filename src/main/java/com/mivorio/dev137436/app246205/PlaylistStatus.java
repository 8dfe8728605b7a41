/*
 * Enumerates the load, expand and save phases, each with its running state and its done, error or
 * cancelled outcomes.
 */
package com.mivorio.dev137436.app246205;

/**
 * The playlist manager's last status, kept in shared preferences by its name.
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
