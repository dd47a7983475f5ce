/*
 * One callback carries the source, the failure and the result. InfoTask passes
 * ShoutcastMetadata.empty() as the result even when exception is set.
 */
package com.caltatix.karolgsininternet;

/**
 * Receives a task's result on the main thread, with the URL or path it was read from and the
 * exception that stopped it (null if none).
 */
public interface OnCompleteListener<T>
{
    void onComplete(String from, Exception exception, T result);
}
