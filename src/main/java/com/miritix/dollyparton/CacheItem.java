package com.miritix.dollyparton;

/**
 * The record AudioCacheMap keeps for one cached URI.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state;

    // True once the file is downloaded and ready for consumption.
    public boolean cached;

    // The key (the URI) this item is kept under; AudioCacheService.getFilePath(fileName) gives its
    // local file.
    public String fileName;

    // The local file, "" while there is none.
    public String path;

    public int progress;

    public CacheItem(final String fileName)
    {
        this.fileName = fileName;
        state = CacheState.NONE;
        path = "";
    }

    // A fresh item for a key that has no record, so callers never get null.
    public static CacheItem empty()
    {
        return new CacheItem("");
    }
}
