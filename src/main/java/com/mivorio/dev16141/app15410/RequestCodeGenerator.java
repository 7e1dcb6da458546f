package com.mivorio.dev16141.app15410;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one on each call, so that no two PendingIntents collide.
 */
final class RequestCodeGenerator {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
