package com.lanvenia.lagubrunomarsoffline;

/**
 * The cache record of one remote track.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * One instance shared by all callers, so changing its fields changes "not in the cache"
     * everywhere.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** Whether the downloaded file is in the cache. */
    public boolean cached;
    /** Name of the file in the cache directory. */
    public String fileName;
    public CacheStatus status = CacheStatus.NONE;
    /** Download progress, or the position to resume playing at, in milliseconds. */
    public int progress;

    /** The one shared record that stands for "not in the cache". */
    public static CacheItem empty() {
        return EMPTY;
    }
}
