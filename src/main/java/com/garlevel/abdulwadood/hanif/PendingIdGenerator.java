package com.garlevel.abdulwadood.hanif;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, so two that differ only in extras don't replace each other. */
public class PendingIdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
