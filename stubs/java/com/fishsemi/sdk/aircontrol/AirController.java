// Stand-in for the H16 video module SDK's air unit controller: keeps each air unit UART's baud rate in memory.
package com.fishsemi.sdk.aircontrol;

import android.content.Context;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AirController {
    public enum Result { SUCCESS, FAILED }

    public enum CaptureMode { PHOTO, VIDEO }

    private static final int DEFAULT_BAUDRATE = 115200;

    private final AirControlListener listener;
    private final HashMap<Integer, Integer> baudrates = new HashMap<>();
    private ExecutorService events;

    public AirController(Context context, AirControlListener listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        if (events != null) return;
        events = Executors.newSingleThreadExecutor();
        post(() -> listener.onUartReady(true));
    }

    public synchronized void stop() {
        if (events == null) return;
        post(() -> listener.onUartReady(false));
        events.shutdown();
        events = null;
    }

    public synchronized int getUartBaudrate(int uart) {
        Integer baud = baudrates.get(uart);
        return baud != null ? baud : DEFAULT_BAUDRATE;
    }

    /** Takes a positive rate while started; the result arrives through onSetUartBaudrateDone. */
    public synchronized void setUartBaudrate(int uart, int baudrate) {
        final boolean ok = events != null && baudrate > 0;
        if (ok) baudrates.put(uart, baudrate);
        post(() -> listener.onSetUartBaudrateDone(ok ? Result.SUCCESS : Result.FAILED));
    }

    private void post(Runnable r) {
        if (events != null && listener != null) events.execute(r);
    }
}
