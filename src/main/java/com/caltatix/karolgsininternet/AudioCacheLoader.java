/*
 * Loads a saved cache map in the background. Start requests are queued on the IntentService worker
 * thread, and the worker and onDestroy share the synchronized waiting list. A request leaves that
 * list either when the worker takes it or when onDestroy answers it, and each one is answered by a
 * local broadcast whose action suffix names the outcome.
 */
package com.caltatix.karolgsininternet;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the app file FILENAME into a new map, hands it to AudioCacheService.putCache and
 * broadcasts LOADED; else FILE_NOT_FOUND or ERROR. Requests dropped when the service stops get
 * CANCELLED. One request at a time, in order. Replies carry the request's extras
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
    // Requests not handled yet; onDestroy answers them with CANCELLED.
    private final List<Intent> waiting = Collections.synchronizedList(new ArrayList<Intent>());

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            // A null intent has nothing to answer, so it is not tracked.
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
        // The request is removed before the work starts, so a service destroyed during the load
        // cannot also send CANCELLED for it.
        waiting.remove(intent);
        String filename = intent.getStringExtra("com.caltatix.karolgsininternet.extra.FILENAME");
        // A missing or empty filename skips loading and is answered with ERROR.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheMap.load(getFileStreamPath(filename));
                // This runs only when load returned a fully parsed map, so a bad file never
                // reaches the service.
                AudioCacheService.putCache(filename, map);
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        reply("com.caltatix.karolgsininternet.AudioCacheLoader.broadcast." + result, intent);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Collections.synchronizedList requires a manual lock on the list while iterating;
        // otherwise onStartCommand could change it mid-loop.
        synchronized (waiting) {
            for (Intent intent : waiting) {
                reply("com.caltatix.karolgsininternet.AudioCacheLoader.broadcast.CANCELLED", intent);
            }
            waiting.clear();
        }
    }

    private void reply(String action, Intent request)
    {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras of the request are copied, so receivers can match a reply to its request by
        // FILENAME.
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
