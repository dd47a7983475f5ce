/*
 * Repeats a task on the main looper every 500 ms between start and stop. The tick reposts itself
 * only while running is true, so at most one tick is ever queued.
 */
package com.caltatix.karolgsininternet;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread (the current time blinks while paused).
 */
public class BlinkTimer
{
    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            task.run();
            // The flag is checked after the task runs, so a task that calls stop() ends the ticks
            // without another post.
            if (running)
                handler.postDelayed(this, PERIOD_MS);
        }
    };

    public BlinkTimer(Runnable task)
    {
        this.task = task;
    }

    /** Starts the ticks; does nothing while they run already. */
    public void start()
    {
        if (running)
            return;
        running = true;
        handler.postDelayed(tick, PERIOD_MS);
    }

    /** Cancels the pending tick. */
    public void stop()
    {
        running = false;
        // The queued tick is removed as well as the flag cleared, so no task runs after stop
        // returns on the main thread.
        handler.removeCallbacks(tick);
    }
}
