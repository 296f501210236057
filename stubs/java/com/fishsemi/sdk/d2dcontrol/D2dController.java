// Stand-in for the H16 video module SDK's D2D (RC to air unit) link controller: keeps link, pairing and signal state in memory.
package com.fishsemi.sdk.d2dcontrol;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class D2dController {
    private final D2dControlListener listener;
    private ExecutorService events;
    private boolean linkUp = false;
    private int controllerSignal = -50;
    private int airSignal = -50;

    public D2dController(Context context, D2dControlListener listener) {
        this.listener = listener;
    }

    /** Starts the link service; the (already paired) air unit's link comes up and reports its signals. */
    public synchronized void start() {
        if (events != null) return;
        events = Executors.newSingleThreadExecutor();
        setLink(true);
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

    private void post(Runnable r) {
        if (events != null && listener != null) events.execute(r);
    }
}
