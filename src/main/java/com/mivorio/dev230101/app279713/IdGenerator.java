/*
 * Counts up from 1 with an atomic counter, so callers on any thread each get a different number.
 */
package com.mivorio.dev230101.app279713;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique for the life of the process, such as PendingIntent request codes.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {}

    static int next() {
        return lastId.incrementAndGet();
    }
}
