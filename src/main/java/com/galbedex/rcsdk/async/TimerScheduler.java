/*
 * Holds one lazily created, shared java.util.Timer so callers can run TimerTasks once after a
 * delay or repeatedly, all on that timer's single background thread.
 */
package com.galbedex.rcsdk.async;

import java.util.Timer;
import java.util.TimerTask;

public class TimerScheduler {
    public static TimerScheduler instance = null;
    public final Timer timer = new Timer();

    public static synchronized TimerScheduler getInstance() {
        if (instance == null) instance = new TimerScheduler();
        return instance;
    }

    public void schedule(TimerTask task, long delay) {
        timer.schedule(task, delay);
    }

    /**
     * Fixed-delay repetition: each run is timed from the actual start of the previous run.
     */
    public void schedule(TimerTask task, long delay, long interval) {
        timer.schedule(task, delay, interval);
    }
}
