// Stand-in for the H16 video module SDK's D2D (RC to air unit) link controller: keeps link, pairing and signal state in memory; the controller signal follows a system property.
package com.fishsemi.sdk.d2dcontrol;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class D2dController {
    private final D2dControlListener listener;
    /** The controller side's signal in dBm is read from this system property on each report (every 200 ms). */
    public static final String SIGNAL_PROPERTY = "fishsemi.d2d.controllerSignal";
    private ScheduledExecutorService events;
    private boolean linkUp = false;
    private int controllerSignal = -50;
    private int airSignal = -50;

    public D2dController(Context context, D2dControlListener listener) {
        this.listener = listener;
    }

    /** Starts the link service; the (already paired) air unit's link comes up and reports its signals. */
    public synchronized void start() {
        if (events != null) return;
        events = Executors.newSingleThreadScheduledExecutor();
        setLink(true);
        events.scheduleWithFixedDelay(this::report, 200, 200, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (events == null) return;
        setLink(false);
        events.shutdown();
        events = null;
    }

    /** Re-pairs: the link drops, pairing completes, the link comes back. A stopped service answers nothing. */
    public synchronized void requestPairAir() {
        if (events == null) return;
        setLink(false);
        post(() -> listener.onPairAirDone(true));
        setLink(true);
    }

    private void setLink(final boolean up) {
        if (linkUp == up) return;
        linkUp = up;
        final int rc = controllerSignal;
        final int air = airSignal;
        post(() -> listener.onLinkConnectionChanged(up));
        if (up) {
            post(() -> listener.onAirSignalChanged(air));
            post(() -> listener.onControllerSignalChanged(rc));
        }
    }

    /** Reports the controller signal when it has changed while the link is up. */
    private synchronized void report() {
        int rc = Integer.getInteger(SIGNAL_PROPERTY, controllerSignal);
        if (!linkUp || rc == controllerSignal) return;
        controllerSignal = rc;
        post(() -> listener.onControllerSignalChanged(rc));
    }

    private void post(Runnable r) {
        if (events != null && listener != null) events.execute(r);
    }
}
