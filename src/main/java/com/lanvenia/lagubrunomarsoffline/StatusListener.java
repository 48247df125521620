package com.lanvenia.lagubrunomarsoffline;

/**
 * Told when the status of a cached item changes.
 */
public interface StatusListener {
    /**
     * Called with the item's key and its new status.
     */
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
