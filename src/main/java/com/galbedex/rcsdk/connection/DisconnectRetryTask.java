/*
 * Runs on a worker thread after a live connection drops. It waits the pool's disconnect-retry
 * delay, then under the pool lock confirms the alias still maps to the same entry. Only then does
 * it create a replacement Comm, wire it to the owning event listener and store it in the entry.
 * The connect call follows after the lock is released. A removed or replaced entry ends the task
 * without reconnecting.
 */
package com.galbedex.rcsdk.connection;

import android.content.Context;

import com.galbedex.rcsdk.link.Comm;
import com.galbedex.rcsdk.link.CommEventListener;

import java.lang.ref.WeakReference;

/**
 * 断开连接后延时重连
 */
public class DisconnectRetryTask implements Runnable {
    public final PoolConnectionListener listener;
    public final CommEventListener owner;

    /**
     * 构造函数
     *
     * @param listener listener
     * @param owner    owner
     */
    public DisconnectRetryTask(PoolConnectionListener listener, CommEventListener owner) {
        this.listener = listener;
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            // An interrupt only shortens the wait; the reconnect still happens.
            Thread.sleep(listener.pool.getDisconnectRetryDelay());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Comm c = null;
        synchronized (ConnectionPool.getLock(this.listener.pool)) {
            ConnectionPool.ConnectionEntry entry = (ConnectionPool.ConnectionEntry) ConnectionPool.getConnections(listener.pool).get(listener.alias);
            // A missing entry, or a new one under the same alias, means the last listener was removed,
            // so the disconnect is final.
            if (entry != listener.entry) {
                return;
            }
            WeakReference reference = ConnectionPool.getContext(listener.pool);
            Context context = reference != null ? (Context) reference.get() : null;
            // A null context is passed on if none was set or it was collected.
            c = listener.pool.createConnection(context);
            c.setEventListener(owner);
            entry.connection = c;

        }
        // The key is the one the entry was created for, so the same addresses are dialed again.
        c.connect(this.listener.pool.getAddresses(this.listener.key));
    }
}
