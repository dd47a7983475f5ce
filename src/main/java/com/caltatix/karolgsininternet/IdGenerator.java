/*
 * Request codes come from one process-wide counter that starts afresh at 1 in each process.
 * incrementAndGet keeps the codes distinct across threads.
 */
package com.caltatix.karolgsininternet;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a new one on every call, so no PendingIntent replaces another.
 */
public final class IdGenerator
{
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator()
    {
    }

    public static int next()
    {
        return lastId.incrementAndGet();
    }
}
