/*
 * Callback that ListenerPoller's polling thread invokes about every 100 ms.
 */
package com.galbedex.rcsdk.async;

public interface TickListener {
    void tick();
}
