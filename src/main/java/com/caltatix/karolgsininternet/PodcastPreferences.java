/*
 * A static-only holder that is never instantiated; getPlayerType ignores its context and always
 * answers PlayerType.STREAM.
 */
package com.caltatix.karolgsininternet;

import android.content.Context;

/**
 * The player preferences the screens read when they start.
 */
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /** Tracks are streamed: no setting chooses another player type. */
    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
