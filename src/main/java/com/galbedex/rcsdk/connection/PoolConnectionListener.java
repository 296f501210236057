/*
 * Serves as the event listener of each Comm the pool creates for one entry, including the
 * replacements made by the retry tasks. Every event takes the pool lock and drops out unless the
 * map still holds this listener's entry. It then updates the entry's state and posts callbacks to
 * a snapshot of the registered listeners through CallbackDispatcher. A failure schedules
 * ConnectFailRetryTask and a disconnect schedules DisconnectRetryTask on TaskRunner; both pass
 * this object as owner, so the new Comm reports back here. Incoming data is filtered per listener
 * by its key's alias.
 */
package com.galbedex.rcsdk.connection;

import com.galbedex.rcsdk.async.CallbackDispatcher;
import com.galbedex.rcsdk.async.ResultState;
import com.galbedex.rcsdk.async.TaskRunner;
import com.galbedex.rcsdk.comm.CommListener;
import com.galbedex.rcsdk.common.error.SkyException;
import com.galbedex.rcsdk.link.CommEventListener;
import com.galbedex.rcsdk.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 将连接事件分发给池中登记的监听器，并在失败或断开后安排重连
 */
public class PoolConnectionListener implements CommEventListener {
    public final ConnectionPool pool;
    public final String alias;
    /**
     * This is the key of the first connect; the retry tasks use it for getAddresses.
     */
    public final CommKey key;
    /** The entry these events belong to; set by ConnectionPool.connect. */
    public ConnectionPool.ConnectionEntry entry;

    /**
     * The alias is the map key. Every event looks up the entry by it, so events after the entry
     * was removed, or after a later connect made a new entry under the same alias, are dropped.
     */
    public PoolConnectionListener(ConnectionPool pool, String alias, CommKey key) {
        this.pool = pool;
        this.alias = alias;
        this.key = key;
    }

    @Override
    public void onConnectSuccess() {
        ConnectionPool.ConnectionEntry entry = null;
        synchronized (ConnectionPool.getLock(pool)) {
            entry = (ConnectionPool.ConnectionEntry) ConnectionPool.getConnections(pool).get(alias);
            if (entry != this.entry) {
                return;
            }
            // Connect replays this to listeners that join later.
            entry.state = ResultState.SUCCESS;
            // The snapshot fixes who is told at the moment of the event; a listener added
            // afterwards learns the state through the replay in connect. An empty list gives null
            // and nothing is called.
            final ArrayList<CommListener> listeners = entry.listeners.size() > 0 ? new ArrayList<CommListener>() : null;
            if (listeners != null) {
                for (ConnectionPool.ListenerEntry l : (List<ConnectionPool.ListenerEntry>) entry.listeners) {
                    listeners.add(l.listener);
                }
            }
            CallbackDispatcher.INSTANCE.post(new Runnable() {
                @Override
                public void run() {
                    if (listeners != null) {
                        for (CommListener l : listeners) {
                            l.onConnectSuccess();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onConnectFail(final SkyException error) {
        ConnectionPool.ConnectionEntry entry = null;
        synchronized (ConnectionPool.getLock(pool)) {
            entry = (ConnectionPool.ConnectionEntry) ConnectionPool.getConnections(pool).get(alias);
            if (entry != this.entry) {
                return;
            }
            // The error is stored with the FAIL state so connect can replay it.
            entry.error = error;
            entry.state = ResultState.FAIL;
            final ArrayList<CommListener> listeners = entry.listeners.size() > 0 ? new ArrayList<CommListener>() : null;
            if (listeners != null) {
                for (ConnectionPool.ListenerEntry l : (List<ConnectionPool.ListenerEntry>) entry.listeners) {
                    listeners.add(l.listener);
                }
            }
            CallbackDispatcher.INSTANCE.post(new Runnable() {
                @Override
                public void run() {
                    if (listeners != null) {
                        for (CommListener l : listeners) {
                            l.onConnectFail(error);
                        }
                    }
                }
            });
            // A retry is scheduled even with no listeners; the task itself checks whether the
            // entry still belongs to the pool.
            TaskRunner.INSTANCE.execute(new ConnectFailRetryTask(this, this));
        }
    }

    @Override
    public void onDisconnect() {
        synchronized (ConnectionPool.getLock(pool)) {
            ConnectionPool.ConnectionEntry entry = (ConnectionPool.ConnectionEntry) ConnectionPool.getConnections(pool).get(alias);
            if (entry != this.entry) {
                return;
            }
            // The link is down until the reconnect reports, so late joiners get nothing replayed
            // meanwhile and hear that result instead.
            entry.state = ResultState.NONE;
            final ArrayList<CommListener> listeners = entry.listeners.size() > 0 ? new ArrayList<CommListener>() : null;
            if (listeners != null) {
                for (ConnectionPool.ListenerEntry l : (List<ConnectionPool.ListenerEntry>) entry.listeners) {
                    listeners.add(l.listener);
                }
            }
            CallbackDispatcher.INSTANCE.post(new Runnable() {
                @Override
                public void run() {
                    if (listeners != null) {
                        for (CommListener l : listeners) {
                            l.onDisconnect();
                        }
                    }
                }
            });
            // Reconnecting keeps the same entry, so registered listeners stay attached across the
            // drop.
            TaskRunner.INSTANCE.execute(new DisconnectRetryTask(this, this));
        }
    }

    @Override
    public void onReadData(String[] addr, byte[] b) {
        ConnectionPool.ConnectionEntry entry = null;
        synchronized (ConnectionPool.getLock(pool)) {
            entry = (ConnectionPool.ConnectionEntry) ConnectionPool.getConnections(pool).get(alias);
            // Data from a connection whose entry was removed or replaced is discarded.
            if (entry != this.entry) {
                return;
            }
        }
        // Null data is dropped only after the entry check.
        if (b == null) {
            return;
        }
        // This loop runs without the pool lock. It walks a copy, which the synchronized list makes
        // under its own monitor, so a connect or removeListener on another thread cannot break it.
        for (ConnectionPool.ListenerEntry l : new ArrayList<ConnectionPool.ListenerEntry>(entry.listeners)) {
            try {
                CommListener cl = l.listener;
                // Each listener's key alias decides whether it receives this data; a null alias
                // means no filtering.
                String alias = l.key.getAlias();
                if (alias != null && addr != null && addr.length > 0) {
                    String senderIp = addr[0];
                    String senderPort = addr.length > 1 ? addr[1] : null;
                    String senderAddress = addr[0] + ":" + senderPort;
                    if (alias.equals(senderIp) || alias.equals(senderPort) || alias.equals(senderAddress)) {
                        // Each matching listener gets its own copy, so no two listeners share an
                        // array.
                        final byte[] out = new byte[b.length];
                        System.arraycopy(b, 0, out, 0, b.length);
                        CallbackDispatcher.INSTANCE.post(new Runnable() {
                            @Override
                            public void run() {
                                cl.onReadData(out);
                            }
                        });
                    }
                } else {
                    // The data goes unfiltered when the alias is null, or when addr is null or
                    // empty.
                    final byte[] out2 = new byte[b.length];
                    System.arraycopy(b, 0, out2, 0, b.length);
                    CallbackDispatcher.INSTANCE.post(new Runnable() {
                        @Override
                        public void run() {
                            cl.onReadData(out2);
                        }
                    });
                }
            } catch (Exception ex) {
                // A failure for one listener is logged, and the loop goes on to the rest.
                Logger.getDefault().logException(ex);
            }
        }
    }
}
