/*
 * Saves a cache map that AudioCacheService holds in memory to the app's private file of the same
 * name, and answers every request with a local broadcast. Requests are handled one at a time on
 * the IntentService worker thread. onStartCommand records each incoming request in waiting before
 * the base class queues it, and onHandleIntent removes it when its turn comes. Whatever is still
 * listed when onDestroy runs was never handled, so it is answered as cancelled. The reply's action
 * suffix carries the outcome, and its extras copy the request's so a receiver can match reply to
 * request.
 */
package com.caltatix.karolgsininternet;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes the map AudioCacheService put in its caches under FILENAME to the app file of that
 * name, then broadcasts SAVED, or ERROR; requests dropped when the service stops get CANCELLED.
 * Replies carry the request's extras.
 */
public class AudioCacheSaver extends IntentService
{
    private static final int NOTIFICATION_ID = 0x5a7e;

    // Requests not handled yet; onDestroy answers them with CANCELLED.
    private final List<Intent> waiting = Collections.synchronizedList(new ArrayList<Intent>());

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService: go to the foreground at once.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        if (intent != null) {
            // Added before super queues the intent, so it is already listed by the time
            // onHandleIntent can remove it.
            waiting.add(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }
        waiting.remove(intent);
        String filename = intent.getStringExtra("com.caltatix.karolgsininternet.extra.FILENAME");
        // If no map is held under this name, nothing is written and the reply stays ERROR.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        reply("com.caltatix.karolgsininternet.AudioCacheSaver.broadcast." + result, intent);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // A synchronized list must be locked by hand while it is iterated; otherwise a concurrent
        // add from onStartCommand could break the loop.
        synchronized (waiting) {
            for (Intent intent : waiting) {
                reply("com.caltatix.karolgsininternet.AudioCacheSaver.broadcast.CANCELLED", intent);
            }
            waiting.clear();
        }
    }

    private void reply(String action, Intent request)
    {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
