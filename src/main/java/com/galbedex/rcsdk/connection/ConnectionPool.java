/*
 * Shares one Comm per alias, which is the key's toKey(), among all listeners registered for that
 * alias. The first connect for an alias creates the entry and a PoolConnectionListener, then
 * starts connecting. Later connects only join the entry and get its last result replayed.
 * removeListener drops the entry and closes its Comm once the list is empty; event handlers and
 * retry tasks then see a different or missing entry and stop. The lock guards the map and the
 * entry fields. Subclasses supply createConnection, getAddresses and sendData.
 */
package com.galbedex.rcsdk.connection;

import android.content.Context;

import com.galbedex.rcsdk.async.CallbackDispatcher;
import com.galbedex.rcsdk.async.ResultState;
import com.galbedex.rcsdk.comm.CommListener;
import com.galbedex.rcsdk.common.error.SkyException;
import com.galbedex.rcsdk.link.Comm;
import com.galbedex.rcsdk.log.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 通信管道池
 */
public abstract class ConnectionPool<Key extends CommKey, C extends Comm> {

    /**
     * 操作锁
     */
    public final Object lock = new Object();

    /**
     * 已创建的链接
     */
    public final HashMap<String, ConnectionEntry> connections = new HashMap<String, ConnectionEntry>();

    /**
     * app context
     */
    public WeakReference<Context> context;

    /**
     * 供监听器与重连任务访问操作锁
     */
    public static Object getLock(ConnectionPool pool) {
        return pool.lock;
    }

    /**
     * 供监听器与重连任务访问已创建的链接
     */
    public static HashMap getConnections(ConnectionPool pool) {
        // Raw types are returned, so callers cast the entries they read.
        return pool.connections;
    }

    /**
     * 供重连任务访问 app context
     */
    public static WeakReference getContext(ConnectionPool pool) {
        return pool.context;
    }

    /**
     * 连接
     *
     * @param key      key
     * @param listener listener
     */
    public final void connect(Key key,CommListener listener) {
        // A null key or listener makes the call a silent no-op.
        if (key == null || listener == null)
            return;
        ConnectionEntry entry = null;
        C c = null;
        synchronized (lock) {
            // Keys whose toKey() is equal share one entry and one Comm, even when they are
            // different objects.
            String alias = key.toKey();
            entry = connections.get(alias);
            if (entry == null) {
                Context context = this.context != null ? this.context.get() : null;
                c = createConnection(context);
                entry = new ConnectionEntry(c);
                PoolConnectionListener events = new PoolConnectionListener(this, alias, key);
                // The entry is set before anything can report, so event handlers can compare it by
                // identity with what the map holds.
                events.entry = entry;
                c.setEventListener(events);
                connections.put(alias, entry);
            }
            entry.listeners.add(new ListenerEntry(key, listener));
        }
        // Only the call that created the entry starts the connection, and it runs after the lock
        // is released so the lock is not held while connecting.
        if (c != null) {
            try {
                c.connect(this.getAddresses(key));
            } catch (Exception ex) {
                // A thrown connect is only logged; the entry stays registered with state NONE.
                Logger.getDefault().error("连接异常:" + ex);
            }
        } else {
            // The entry already existed, so only this new listener is told the entry's last
            // result.
            boolean isFail = false;
            boolean isSuc = false;
            SkyException err = null;
            CommListener callback = null;
            synchronized (lock) {
                // The list can be empty here if another thread removed the listeners between the
                // two locked sections; then nothing is replayed.
                if (entry.listeners.size() > 0) {
                    callback = listener;
                    // SUCCESS replays onConnectSuccess and FAIL replays onConnectFail with the
                    // stored error. NONE replays nothing, and the listener waits for the next
                    // event.
                    if (entry.state == ResultState.SUCCESS) {
                        isSuc = true;
                    } else if (entry.state == ResultState.FAIL) {
                        isFail = true;
                        err = entry.error;
                    }
                }
            }
            final CommListener callback2 = callback;
            final boolean isFail2 = isFail;
            final boolean isSuc2 = isSuc;
            final SkyException error = err;
            // The replay goes through CallbackDispatcher like all other listener events.
            CallbackDispatcher.INSTANCE.post(new Runnable() {
                @Override
                public void run() {
                    if (callback2 != null) {
                        if (isFail2) {
                            callback2.onConnectFail(error);
                        } else if (isSuc2) {
                            callback2.onConnectSuccess();
                        }
                    }
                }
            });
        }
    }

    /**
     * 移除
     *
     * @param key      key
     * @param listener listener
     */
    public final void removeListener(Key key, CommListener listener) {
        if (listener == null)
            return;
        Comm c = null;
        String alias = key.toKey();
        synchronized (lock) {
            ConnectionEntry entry = connections.get(alias);
            if (entry == null) return;
            ListenerEntry match = null;
            for (ListenerEntry l : entry.listeners) {
                // A match needs the same listener object and the same key object; an equal key
                // from a different object is not matched.
                if (l.listener == listener) {
                    if (key == l.key) {
                        match = l;
                        break;
                    }
                }
            }
            if (match != null) {
                entry.listeners.remove(match);
            }
            // This also runs when nothing matched, so an entry left with no listeners is still
            // dropped. Removing it from the map is what stops later events and pending retries for
            // it.
            if (entry.listeners.isEmpty()) {
                c = entry.connection;
                connections.remove(alias);
            }
        }
        if (c != null) {
            // The Comm is closed outside the lock.
            c.disconnect();
        }
        // The listener is told directly, on the caller's thread, whether or not it was found or
        // the connection was closed.
        listener.onDisconnect();
    }

    /**
     * 移除所有
     */
    public final void disconnectAll() {
        // Listeners are copied under the lock and removed afterwards. removeListener changes the
        // map, which would break iteration over keySet.
        ArrayList<ListenerEntry> list = new ArrayList<ListenerEntry>();
        synchronized (lock) {
            for (String alias : connections.keySet()) {
                ConnectionEntry entry = connections.get(alias);
                if (entry != null) {
                    list.addAll(entry.listeners);
                }
            }
        }
        for (ListenerEntry entry : list) {
            removeListener(entry.key, entry.listener);
        }
    }

    /**
     * 获取管道
     *
     * @param key key
     */
    public final C getConnection(Key key) {
        // A connection is returned only if this exact key object is registered on the entry;
        // otherwise the result is null.
        Comm c = null;
        synchronized (lock) {
            ConnectionEntry entry = connections.get(key.toKey());
            if (entry != null) {
                for (ListenerEntry l : entry.listeners) {
                    if (l.key == key) {
                        c = entry.connection;
                        break;
                    }
                }
            }
        }
        return (C) c;
    }

    /**
     * 是否已连接
     *
     * @param key key
     * @return boolean
     */
    public final boolean isConnected(Key key) {
        Comm connection = getConnection(key);
        if (connection == null) {
            return false;
        }
        // False covers both a key that is not registered and a Comm that reports it is not
        // connected.
        return connection.isConnect();
    }

    /**
     * 断开连接以触发重连
     *
     * @param key 要断开的key
     */
    public final void disconnect(final Key key) {
        ConnectionEntry entry = null;
        synchronized (lock) {
            // The entry stays in the map. If the Comm reports the drop, PoolConnectionListener
            // schedules the reconnect.
            entry = connections.get(key.toKey());
        }
        if (entry != null) {
            try {
                entry.connection.disconnect();
            } catch (Exception ex) {
                Logger.getDefault().error("重连 - 断开连接异常:" + ex);
            }
        }
    }

    /**
     * 设置 Context
     *
     * @param context context
     */
    public final void setContext(Context context) {
        // Only the application context is kept, and weakly, so the pool does not keep it alive.
        this.context = new WeakReference<Context>(context.getApplicationContext());
    }

    /**
     * 连接失败后的重连延时
     */
    public long getFailRetryDelay() {
        // This is passed to Thread.sleep, so 300 means 300 ms before a retry; subclasses can
        // override it.
        return 300L;
    }

    /**
     * 连接断开后的 默认重连时长
     */
    public long getDisconnectRetryDelay() {
        return 300L;
    }

    /**
     * 发送数据
     *
     * @param key key
     * @param b   b
     */
    public abstract void sendData(Key key, byte[] b);

    /**
     * 获取连接地址
     *
     * @param key key
     */
    public abstract String[] getAddresses(Key key);

    /**
     * 创建一个新连接
     *
     * @param context context
     * @return 创建的Comm连接
     */
    public abstract C createConnection(Context context);

    /**
     * listener entry
     */
    public final class ListenerEntry {
        /**
         * The same listener can appear under different keys, each as its own entry.
         */
        public Key key = null;
        public CommListener listener = null;

        public ListenerEntry(Key key, CommListener listener) {
            this.key = key;
            this.listener = listener;
        }
    }

    /**
     * connection entry
     */
    public final class ConnectionEntry {
        /**
         * The retry tasks replace this when they reconnect.
         */
        public C connection = null;
        /**
         * The list is synchronized because PoolConnectionListener.onReadData walks it without
         * holding the pool lock.
         */
        public List<ListenerEntry> listeners = Collections.synchronizedList(new ArrayList<ListenerEntry>());
        /**
         * The state stays NONE until the first result, and is NONE again after a disconnect.
         * PoolConnectionListener sets it, and connect replays it to listeners that join later.
         */
        public ResultState state = ResultState.NONE;
        /**
         * This is set with the FAIL state and replayed to late joiners; later state changes do not
         * clear it.
         */
        public SkyException error = null;

        public ConnectionEntry(C c) {
            this.connection = c;
        }
    }
}
