/*
 * The result arrives as Object, so receivers tell ShoutcastMetadata and TrackInfo apart with
 * instanceof.
 */
package com.caltatix.karolgsininternet;

/**
 * Receives a task's result on the main thread: a ShoutcastMetadata from the stream task, a
 * TrackInfo from a tag task, or the type's empty() when nothing could be read.
 */
public interface InfoTaskCompleted
{
    void onTaskCompleted(Object data);
}
