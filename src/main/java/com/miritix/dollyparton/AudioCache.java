/*
 * Declares cache operations that each address one entry by its string key, plus the listener for
 * status changes.
 */
package com.miritix.dollyparton;

/**
 * The cache operations AudioCacheService offers on its current cache map.
 */
public interface AudioCache
{
    interface StatusCallback
    {
        /**
         * AudioCacheMap.setStatus calls this after releasing its lock, on whichever thread set the
         * status.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemProgress(String key, int progress);

    void setItemFlag(String key, boolean flag);

    boolean isCached(String key);

    boolean isDownloaded(String key);

    String getFilePath(String key);

    CacheItem getItem(String key);
}
