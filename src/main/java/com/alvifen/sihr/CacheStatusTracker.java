package com.alvifen.sihr;

/**
 * The cache's items by address: their status, completed flag, path and progress, and where the
 * cached file of an address lives. AudioCacheMap holds the items; AudioCacheService passes every
 * call on to its map.
 */
public interface CacheStatusTracker {

    /**
     * Told of every change of an item's status, with the item's address and its new status.
     */
    interface Listener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    /** Sets the one listener told of status changes; null removes it. */
    void setListener(Listener listener);

    /** Whether the cache holds an item for this address. */
    boolean hasItem(String fromUri);

    /** Sets the download progress (0 to 100) of the address's item, adding the item if needed. */
    void setItemProgress(String fromUri, int progress);

    /**
     * Sets the status of the address's item together with the time (the track position in
     * milliseconds) it was set at, adding the item if needed.
     */
    void setItemStatusAt(String fromUri, int time, CacheItem.Status status);

    /** Sets the status of the address's item, adding the item if needed. */
    void setStatus(String fromUri, CacheItem.Status status);

    /** Whether the address's item is marked as completely downloaded. */
    boolean isCached(String fromUri);

    /** The status of the address's item, NONE when there is no item. */
    CacheItem.Status getStatus(String fromUri);

    /** The folder the cached files are written to, "" when it is not known. */
    String getCacheDirectory();

    /** Where the cached file of the address is (or will be) stored, "" when it can't be. */
    String getFilePath(String fromUri);

    /** The name of the cached file of the address within the cache directory. */
    String getFileName(String fromUri);

    /** The file a download of the address is written to before it is renamed to the file path. */
    String getTempPath(String fromUri);

    /** Records the path of the address's item, adding the item if needed. */
    void setItemPath(String fromUri, String path);

    /** Marks the address's item as completely downloaded or not, adding the item if needed. */
    void setItemFlag(String fromUri, boolean completed);

    /** The address's item, or CacheItem.empty() when there is none. */
    CacheItem getItem(String fromUri);
}
