/*
 * Returns elapsed milliseconds from System.nanoTime, which is good for measuring intervals but not
 * for telling calendar time.
 */
package com.galbedex.rcsdk.util;

/**
 * MonotonicClock提供了一种不受墙上时间影响的Monotonic时间
 */
public final class MonotonicClock {
    public static final long NANOS_PER_MILLI = 1_000_000L;

    /**
     * 获取monotonic milli-seconds
     */
    public static long monotonicMillis() {
        return System.nanoTime() / NANOS_PER_MILLI;
    }

}
