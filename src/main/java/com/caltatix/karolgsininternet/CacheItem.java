/*
 * A plain mutable record of a track's cache flag, download state, local file name and progress.
 * Every field has a default, so a new instance needs no setup.
 */
package com.caltatix.karolgsininternet;

/**
 * One entry of an AudioCacheMap: the download state of a track and its local file.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** True once the file has been downloaded into the cache. */
    public boolean cached;
    public CacheState state = CacheState.NONE;
    /** Absolute path of the local file, or "". */
    public String fileName = "";
    public int progress;

    /**
     * A fresh item: not cached, NONE, no file.
     */
    public static CacheItem empty()
    {
        // Each call returns a new instance, so a caller can change it without affecting others.
        return new CacheItem();
    }
}
