package com.alvifen.sihr;

/**
 * One address's entry in the audio cache.
 */
public class CacheItem {

    /**
     * Where an item stands: in the download (QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR),
     * ready in the cache (READY), or in playback (PLAYING, STREAMING, PAUSED, STOPPED). NONE is
     * the status of an address the cache does not hold.
     */
    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED;

        /** The status of this name, or NONE for null or an unknown name. */
        static Status fromName(String name) {
            if (name != null) {
                for (Status status : values()) {
                    if (status.name().equals(name)) {
                        return status;
                    }
                }
            }
            return NONE;
        }
    }

    public Status status = Status.NONE;
    /** True once the file has been downloaded completely. */
    public boolean cached;
    /** The file the item's download is written to, "" when none. */
    public String path = "";
    /** Download progress, 0 to 100. */
    public int progress;
    /** The track position, in milliseconds, that the status was last set at. */
    public int time;

    public CacheItem() {
    }

    /** A new item that the cache does not hold: status NONE, not cached, no path. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    @Override
    public String toString() {
        return "CacheItem{status=" + status + ", cached=" + cached + ", path=" + path
                + ", progress=" + progress + ", time=" + time + "}";
    }
}
