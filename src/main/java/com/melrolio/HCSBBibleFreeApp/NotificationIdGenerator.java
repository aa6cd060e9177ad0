package com.melrolio.HCSBBibleFreeApp;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a fresh int on every call, used both as a notification id and as a PendingIntent
 * request code. The sequence starts from the clock (seconds), so a restarted process does not
 * hand out the ids of PendingIntents that may still exist from the previous one.
 */
public final class NotificationIdGenerator {

    private static final AtomicInteger lastId =
            new AtomicInteger((int) ((System.currentTimeMillis() / 1000) & 0x3FFFFFFF));

    private NotificationIdGenerator() {
    }

    /**
     * Returns a new positive id. Thread-safe.
     */
    public static int next() {
        int id = lastId.incrementAndGet() & 0x7FFFFFFF;
        return (id == 0) ? next() : id;
    }
}
