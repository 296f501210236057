/*
 * Runs on a worker thread after a failed connect. It waits the pool's fail-retry delay, then
 * checks under the pool lock that the alias still maps to the same entry. If so, it builds a fresh
 * Comm, hands it the owning event listener and stores it in the entry, then connects outside the
 * lock.
 */
package com.galbedex.rcsdk.connection;

import android.content.Context;

import com.galbedex.rcsdk.link.Comm;
import com.galbedex.rcsdk.link.CommEventListener;

import java.lang.ref.WeakReference;

/**
 * 连接失败后延时重连
 */
public class ConnectFailRetryTask implements Runnable {
    public final PoolConnectionListener listener;
    public final CommEventListener owner;

    public ConnectFailRetryTask(PoolConnectionListener listener, CommEventListener owner) {
        this.listener = listener;
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            // An interrupt only cuts the wait short; the retry still proceeds.
            Thread.sleep(listener.pool.getFailRetryDelay());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Comm c = null;
        synchronized (ConnectionPool.getLock(listener.pool)) {
            ConnectionPool.ConnectionEntry entry = (ConnectionPool.ConnectionEntry) ConnectionPool.getConnections(listener.pool).get(listener.alias);
            // A missing entry, or a new one under the same alias, means every listener was removed,
            // so no reconnect is made.
            if (entry != listener.entry) {
                return;
            }
            WeakReference reference = ConnectionPool.getContext(listener.pool);
            Context context = reference != null ? (Context) reference.get() : null;
            // The context is null if setContext was never called or the application context was
            // collected.
            c = listener.pool.createConnection(context);
            c.setEventListener(owner);
            entry.connection = c;
        }
        // The addresses come from the key given to the first connect for this alias.
        c.connect(this.listener.pool.getAddresses(this.listener.key));
    }
}
