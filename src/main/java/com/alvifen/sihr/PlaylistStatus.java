package com.alvifen.sihr;

/**
 * The state of the playlist manager's work (Audio27420_PlaylistManager), stored by name in its
 * preferences and sent by name in its broadcasts.
 */
public enum PlaylistStatus {
    /** Nothing has been done yet. */
    UNKNOWN,

    /** A playlist file is being loaded. */
    LOADING,
    /** The file was loaded and is recent enough. */
    FRESH,
    /** The file was loaded but is older than the age limit. */
    STALE,
    /** There is no playlist file. */
    NOT_FOUND,
    /** The file could not be read. */
    ERROR_LOADING,
    /** The load was cancelled. */
    CANCELLED_LOADING,

    /** The playlist is being built again from its resource arrays. */
    EXPANDING,
    /** The playlist was expanded. */
    EXPANDED,
    /** The playlist could not be expanded. */
    ERROR_EXPANDING,
    /** The expansion was cancelled. */
    CANCELLED_EXPANDING,

    /** The playlist is being written to its file. */
    SAVING,
    /** The playlist was written. */
    SAVED,
    /** The playlist could not be written. */
    ERROR_SAVING
}
