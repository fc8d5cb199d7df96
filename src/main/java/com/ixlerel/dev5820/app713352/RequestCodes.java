/*
 * A process-wide counter that gives each pending intent its own request code.
 */
package com.ixlerel.dev5820.app713352;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents. Codes start above 1000, clear of the fixed
 * permission and activity-result codes the screens use.
 */
public final class RequestCodes {

    private static final AtomicInteger LAST = new AtomicInteger(1000);

    private RequestCodes() {
    }

    /**
     * A code no earlier call in this process returned.
     */
    public static int next() {
        // incrementAndGet is atomic, so concurrent callers never receive the same code; the first
        // call returns 1001, the next 1002.
        return LAST.incrementAndGet();
    }
}
