/*
 * Declares the single callback through which cache entries report a changed state.
 */
package com.caltatix.karolgsininternet;

/**
 * What AudioCacheService offers its clients: they hear of status changes through StatusListener.
 */
public interface AudioCacheApi
{
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
