package com.miritix.dollyparton;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that PendingIntents differing only in their extras are not merged.
 */
public class RequestCodes
{
    private static final AtomicInteger nextCode = new AtomicInteger(1);

    public static int next()
    {
        return nextCode.getAndIncrement();
    }
}
