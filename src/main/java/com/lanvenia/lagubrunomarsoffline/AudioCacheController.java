/*
 * Declares the operations on the currently selected audio cache, keyed by a track's source URL:
 * reading and updating a record's progress, flag and status, resolving its final and temporary
 * file paths, choosing the cache by file name, and deleting or cancelling a download.
 */
package com.lanvenia.lagubrunomarsoffline;

/**
 * What a client can do with the selected audio cache.
 */
public interface AudioCacheController {
    String getCacheDirectory();

    boolean hasItem(String sourceUrl);

    boolean isCached(String sourceUrl);

    void setProgress(String sourceUrl, int progress);

    void setFlag(String sourceUrl, boolean isCached);

    String getFilePath(String sourceUrl);

    String getTempPath(String sourceUrl);

    CacheItem getCacheItem(String sourceUrl);

    void setStatus(String sourceUrl, CacheItem.CacheStatus status);

    void setProgressStatus(String sourceUrl, int progress, CacheItem.CacheStatus status);

    void selectCache(String fileName);

    boolean deleteCache(String sourceUrl);

    void cancelDownload(String sourceUrl);
}
