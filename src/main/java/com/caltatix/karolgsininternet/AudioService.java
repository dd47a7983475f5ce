package com.caltatix.karolgsininternet;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the screens' playlists. (Being written: only the playback states so far.)
 */
public class AudioService extends Service
{
    public enum PlaybackState
    {
        Preparing, Playing, Paused, Stopped
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
