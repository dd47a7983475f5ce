/*
 * Unlike TrackInfoCallback, this takes separate strings, puts album before artist and carries no
 * genre.
 */
package com.caltatix.karolgsininternet;

/**
 * Receives a tag task's tags on the main thread, each null when not read.
 */
public interface TrackInfoListener
{
    void onTrackInfoLoaded(String title, String album, String artist, String year);
}
