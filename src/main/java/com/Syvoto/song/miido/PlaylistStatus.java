package com.Syvoto.song.miido;

/**
 * The steps of Audio521004_PlaylistManager, stored by name in its shared preferences.
 */
enum PlaylistStatus
{
    /**
     * Stored by name, so renaming a constant breaks statuses already saved under the old name.
     */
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
