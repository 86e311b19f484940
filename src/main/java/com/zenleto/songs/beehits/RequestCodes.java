package com.zenleto.songs.beehits;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so PendingIntents made with flags 0 are never reused.
 */
final class RequestCodes {
    /**
     * Starts at 1000 again with each new process, so codes are distinct only within one run.
     */
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return NEXT.getAndIncrement();
    }
}
