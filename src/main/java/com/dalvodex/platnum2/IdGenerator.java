package com.dalvodex.platnum2;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes, distinct within the process, so that PendingIntents do not replace each other. */
public final class IdGenerator {
    private static final AtomicInteger next = new AtomicInteger(1);

    public static int nextId() {
        return next.getAndIncrement();
    }
}
