/*
 * Returns increasing ints starting at 1. incrementAndGet keeps the values distinct even when
 * several threads call nextId() at once.
 */
package com.quanevia.app;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ for the life of the process, so PendingIntents built for
 * different tracks do not replace one another.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
