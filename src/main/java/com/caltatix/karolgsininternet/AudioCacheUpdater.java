/*
 * Records a finished download in a cache map file, one queued request at a time on the
 * IntentService worker thread. It prefers the live map held by AudioCacheService, falls back to
 * the saved file, and starts an empty map when that file does not exist yet. It then writes the
 * whole map back. Requests are tracked in waiting from onStartCommand until onHandleIntent takes
 * them, so onDestroy can answer the unhandled ones. Every request gets exactly one broadcast, and
 * its suffix tells the outcome.
 */
package com.caltatix.karolgsininternet;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.caltatix.karolgsininternet.CacheItem.CacheState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * kept in AudioCacheService's caches, else the one in the file), writes that file and broadcasts
 * SAVED, or ERROR; requests dropped when the service stops get CANCELLED. Replies carry the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService
{
    private static final int NOTIFICATION_ID = 0x5a7f;

    // Requests not handled yet; onDestroy answers them with CANCELLED.
    private final List<Intent> waiting = Collections.synchronizedList(new ArrayList<Intent>());

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService: go to the foreground at once.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        if (intent != null) {
            // Listed before super queues it, so onHandleIntent always finds the intent to remove.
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
        String filename = intent.getStringExtra("com.caltatix.karolgsininternet.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.caltatix.karolgsininternet.extra.KEY");
        String path = intent.getStringExtra("com.caltatix.karolgsininternet.extra.PATH");
        String result = "ERROR";
        // Another action, or a missing or empty filename, key or path, skips the update. The
        // request is still answered, with ERROR.
        if ("com.caltatix.karolgsininternet.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            File file = getFileStreamPath(filename);
            try {
                // The map in caches is changed in place, so a later switch back to it is current.
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    try {
                        // Only a file that does not exist yet gives a fresh empty map. Any other
                        // read failure reaches the outer catch and turns into ERROR.
                        map = AudioCacheMap.load(file);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                // The three fields are changed in memory first and then written by a single save.
                map.setCached(key, true);
                map.setStatus(key, CacheState.DOWNLOADED);
                map.setPath(key, path);
                map.save(file);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        reply("com.caltatix.karolgsininternet.AudioCacheUpdater.broadcast." + result, intent);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The list lock is held while iterating so no request can be added halfway through the
        // loop.
        synchronized (waiting) {
            for (Intent intent : waiting) {
                reply("com.caltatix.karolgsininternet.AudioCacheUpdater.broadcast.CANCELLED", intent);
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
