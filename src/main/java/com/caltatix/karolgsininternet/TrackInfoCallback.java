/*
 * A one-method interface that a caller implements to take the result.
 */
package com.caltatix.karolgsininternet;

/**
 * Receives a tag task's result on the main thread: the tags, or TrackInfo.empty().
 */
public interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo trackInfo);
}
