/*
 * Runs one background thread per instance that, about every 100 ms, calls tick on each registered
 * TickListener. Listeners are held only through weak references, so registering one does not keep
 * it alive. getInstance lazily creates a shared instance, but the public constructor starts a new
 * endless polling thread every time it runs. addListener and removeListener change the
 * copy-on-write list from any thread while the poller iterates a snapshot of it. References whose
 * listener has been collected are removed after each pass.
 */
package com.galbedex.rcsdk.async;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListenerPoller {
    /**
     * The sleep follows each full pass, so the gap between ticks is 100 ms plus however long all
     * tick calls take.
     */
    public static final long pollIntervalMs = 100;
    public static ListenerPoller instance = null;
    public final List<WeakReference<TickListener>> listeners = new CopyOnWriteArrayList<>();

    public static synchronized ListenerPoller getInstance() {
        if (instance == null)  instance = new ListenerPoller();
        return instance;
    }

    public ListenerPoller() {
        Runnable polling = new Runnable() {
            public void run() {
                while (true) {
                    // Cleared references are gathered here rather than removed mid-loop, then
                    // dropped together in finally so the list changes once per pass.
                    List<WeakReference<TickListener>> nullList = new ArrayList<>();
                    try {
                        for (WeakReference<TickListener> l : listeners) {
                            TickListener tl = l.get();
                            if (tl != null) {
                                // a failing listener does not stop the others
                                try {
                                    tl.tick();
                                } catch (Exception e) {
                                }
                            } else {
                                nullList.add(l);
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        try {
                            if (nullList.size() > 0) {
                                listeners.removeAll(nullList);
                                nullList.clear();
                            }
                        } catch (Exception e) {
                        }
                    }
                    try {  Thread.sleep(pollIntervalMs);  } catch (Exception e) {  }
                }
            }
        };
        new Thread(polling).start(); //start our own thread
    }

    public void addListener(TickListener listener) {
        /*check to see if already contains the listener*/
        boolean contains = false;
        for (WeakReference<TickListener> l : listeners)   {
            // Compares by identity, so an equal but distinct listener object is registered a
            // second time.
            if (l.get() == listener) {
                contains = true;
                break;
            }
        }
        if (!contains) listeners.add(new WeakReference<>(listener));
    }

    public void removeListener(TickListener listener) {
        for (WeakReference<TickListener> l : listeners) {
            if (l.get() == listener) {
                listeners.remove(l);
                break;
            }
        }
    }
}
