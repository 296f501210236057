/*
 * Shares one Comm per key string among many CommListener subscribers, and keeps each key's last
 * connect outcome so later subscribers get it replayed. subscribe creates the Comm and its
 * CommConnectListener when a key gets its first listener, then starts connect. unsubscribe of the
 * last listener disconnects the Comm and drops the key. The inner listener records success or
 * failure in the per-key maps and fans events and received data out to the listeners. After a
 * failure or disconnect it builds a new Comm on TaskRunner after a delay, as long as someone is
 * still subscribed.
 */
package com.galbedex.rcsdk.connection

import android.content.Context
import com.galbedex.rcsdk.async.ResultState
import com.galbedex.rcsdk.async.TaskRunner
import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.link.CommEventListener
import com.galbedex.rcsdk.log.Logger
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.jvm.internal.Ref

/**
 * Key supplies the map key string and an optional alias. Subclasses supply createComm and
 * buildArgs, which subscribe and both reconnect paths call in that order before connect.
 */
@Deprecated(message = "使用ConnectionPool替代")
internal abstract class BaseCommManager<Key: CommKey, Comm: com.galbedex.rcsdk.link.Comm> {

    /**
     * Each list is a synchronizedList, and a snapshot of it is always taken inside
     * synchronized(list).
     */
    private val listenersByKey = ConcurrentHashMap<String, MutableList<Pair<Key, CommListener>>>()
    private val commsByKey = ConcurrentHashMap<String, Comm>()
    private val statesByKey = ConcurrentHashMap<String, ResultState>()
    private val failuresByKey = ConcurrentHashMap<String, SkyException?>()
    /**
     * True once an outcome, success or failure, has been recorded, and set back to false by
     * onDisconnect. subscribe replays the stored state only while this is true.
     */
    private val connectedByKey = ConcurrentHashMap<String, Boolean>()
    private val lock = ReentrantLock()
    /**
     * Held weakly, so createComm receives null until setAppContext is called or after the context
     * is collected.
     */
    private var appContext: WeakReference<Context?>? = null

    /**
     * Event sink for one key's Comm. commRef and listRef are shared with subscribe, so a reconnect
     * can swap in the new Comm and register the same listener list again.
     */
    private inner class CommConnectListener(
        private val key: String,
        private val commRef: Ref.ObjectRef<Comm?>,
        private val listRef: Ref.ObjectRef<MutableList<Pair<Key, CommListener>>?>,
        private val commKey: Key
    ): CommEventListener {

        override fun onConnectSuccess() {
            // Listeners are collected under lock and called after unlock, so their callbacks run
            // without the lock held. Exceptions from each call are swallowed, so one failing
            // listener does not stop the rest.
            val toNotify = mutableListOf<CommListener>()
            lock.lock()
            statesByKey[key] = ResultState.SUCCESS
            connectedByKey[key] = true
            listenersByKey[key]?.let { list -> synchronized(list) { list.forEach { toNotify.add(it.second) } } }
            lock.unlock()

            toNotify.forEach { try { it.onConnectSuccess() } catch (ex: Exception) {} }
        }

        override fun onConnectFail(e: SkyException?) {
            val toNotify = mutableListOf<CommListener>()
            lock.lock()
            failuresByKey[key] = e
            statesByKey[key] = ResultState.FAIL
            // Set to true on failure too, so a later subscriber is replayed onConnectFail with the
            // stored exception.
            connectedByKey[key] = true
            listenersByKey[key]?.let { list -> synchronized(list) { list.forEach { toNotify.add(it.second) } } }
            lock.unlock()

            toNotify.forEach { try { it.onConnectFail(e) } catch (ex: Exception) {} }

            // 异步后台重连
            TaskRunner.execute {
                // Waits getConnectDelay, 300 ms by default, before building the new Comm.
                Thread.sleep(getConnectDelay())

                try {
                    lock.lock()
                    // Checked under the lock, so a last unsubscribe cannot come between the check
                    // and the new Comm.
                    if (listenersByKey[key].isNullOrEmpty()) return@execute
                    // A new Comm replaces the old one instead of reconnecting it. The same
                    // listener object and list move over, so subscribers stay registered.
                    val newComm = createComm(appContext?.get())
                    commRef.element = newComm
                    newComm.setEventListener(this@CommConnectListener)
                    listenersByKey[key] = listRef.element!!
                    commsByKey[key] = commRef.element!!
                } catch (ex: Exception) {
                } finally {
                    lock.unlock()
                }
                // connect runs outside the lock. If the key was dropped meanwhile, the early
                // return above skips this line.
                commRef.element!!.connect(buildArgs(commKey))
            }
        }

        override fun onDisconnect() {
            val toNotify = mutableListOf<CommListener>()
            lock.lock()
            // The link is down until the reconnect reports, so nothing is replayed to new
            // subscribers meanwhile.
            connectedByKey[key] = false
            listenersByKey[key]?.let { list -> synchronized(list) { list.forEach { toNotify.add(it.second) } } }
            lock.unlock()

            toNotify.forEach { try { it.onDisconnect() } catch (ex: Exception) {} }

            // 如果无人关注，不进行重连
            if (commsByKey[key] == null) return

            // 异步后台重连
            TaskRunner.execute {
                // Uses getRetryDelay here, where the failure path uses getConnectDelay.
                Thread.sleep(getRetryDelay())

                try {
                    lock.lock()
                    if (listenersByKey[key].isNullOrEmpty()) return@execute
                    val newComm = createComm(appContext?.get())
                    commRef.element = newComm
                    newComm.setEventListener(this@CommConnectListener)
                    listenersByKey[key] = listRef.element!!
                    commsByKey[key] = commRef.element!!
                } catch (ex: Exception) {
                } finally {
                    lock.unlock()
                }
                commRef.element!!.connect(buildArgs(commKey))
            }

        }

        override fun onReadData(ids: Array<String>?, data: ByteArray?) {
            if (data == null) return
            val list = listenersByKey[key] ?: return
            // A copy taken under the list's own monitor is walked, so a subscribe or unsubscribe
            // on another thread cannot break the iteration.
            synchronized(list) { list.toList() }.forEach {
                try {
                    val listener = it.second
                    val alias = it.first.getAlias()
                    // 有别名时只分发给与来源标识匹配的监听者
                    if (alias != null && ids != null && ids.isNotEmpty()) {
                        // A listener passes when its alias equals the first id, the second id, or
                        // both joined by ':'. For example, ids ["A", "5000"] match alias "A",
                        // "5000" or "A:5000". With no alias or no ids, every listener gets the
                        // data.
                        val senderIp = ids[0]
                        val senderPort = ids.getOrNull(1)
                        val senderAddress = ids[0] + ":" + senderPort
                        if (alias != senderIp && (alias != senderPort && alias != senderAddress)) {
                            return@forEach
                        }
                    }
                    // Each listener gets its own copy, so one listener changing the array cannot
                    // affect another.
                    listener.onReadData(data.copyOf())
                } catch (ex: Exception) {}
            }
        }
    }

    @Synchronized
    fun subscribe(commKey: Key, listener: CommListener) {
        val key = commKey.toKey()
        var needCreate = false
        val listRef = Ref.ObjectRef<MutableList<Pair<Key, CommListener>>?>()
        listRef.element = listenersByKey[key]

        // First subscriber for this key string: a new list and a new Comm are made and registered
        // before the listener is added.
        if (listRef.element == null) {
            listRef.element = Collections.synchronizedList(mutableListOf<Pair<Key, CommListener>>())
            needCreate = true
        }

        val commRef = Ref.ObjectRef<Comm?>()
        if (needCreate) {
            commRef.element = createComm(appContext?.get())
            commRef.element!!.setEventListener(CommConnectListener(key, commRef, listRef, commKey))
            lock.lock()
            listenersByKey[key] = listRef.element!!
            commsByKey[key] = commRef.element!!
            lock.unlock()
        }

        // A listener already in the list returns here, so it gets no duplicate entry and no
        // replay.
        listRef.element?.forEach { p ->
            if (p.second == listener) return
        }

        listRef.element?.add(Pair(commKey, listener))

        // Only the call that created the Comm starts connect. Later subscribers get the recorded
        // outcome replayed instead, or nothing while no outcome has been recorded.
        if (needCreate) {
            commRef.element?.connect(buildArgs(commKey))
        } else {
            try{
                lock.lock()
                if (connectedByKey[key] == true) {
                    when (statesByKey[key]) {
                        ResultState.SUCCESS -> {
                            listener.onConnectSuccess()
                        }
                        ResultState.FAIL -> {
                            listener.onConnectFail(failuresByKey[key])
                        }
                        ResultState.NONE -> {
                            Logger.getDefault().debug("连接状态 ${key} NONE")
                        }
                        else -> {}
                    }
                } else {
                    Logger.getDefault().debug("已经调用 ${listenersByKey[key]?.size}")
                }
            } catch (e: Exception){

            } finally {
                lock.unlock()
            }
        }
    }

    @Synchronized
    fun unsubscribe(commKey: Key, listener: CommListener) {
        val key = commKey.toKey()
        val list = listenersByKey[key]
        var index = -1
        // Matching is by listener only, so it is found whatever Key instance it was added with.
        // The last matching index wins.
        list?.forEachIndexed { idx, p -> if (p.second == listener) index = idx }

        if (index >= 0) {
            var removedKey = false
            // Removing the only listener tears the key down: the Comm is removed and disconnected,
            // and the stored outcome and the list are dropped. connectedByKey keeps its entry.
            if (list != null && list.size == 1) {
                lock.lock()
                try {
                    commsByKey.remove(key)?.disconnect()
                    failuresByKey.remove(key)
                    statesByKey.remove(key)
                } catch (e: Exception) {}
                listenersByKey.remove(key)
                lock.unlock()
                removedKey = true
            }

            list?.removeAt(index)

            // When others are still subscribed, only the leaving listener gets onDisconnect, and
            // only if the shared link last reported success.
            if (!removedKey) {
                try{
                    lock.lock()
                    if (connectedByKey[key] == true && statesByKey[key] == ResultState.SUCCESS) {
                        listener.onDisconnect()
                    }
                } catch (e: Exception){

                } finally {
                    lock.unlock()
                }
            }
        }
    }

    abstract fun sendData(commKey: Key, data: ByteArray)

    /**
     * The returned Comm may be replaced by a reconnect.
     */
    fun getComm(commKey: Key): Comm? {
        return commsByKey[commKey.toKey()]
    }

    @Synchronized
    fun closeAll() {
        commsByKey.forEach { (k, c) ->
            c.disconnect()
        }
        commsByKey.clear()
        listenersByKey.clear()
        statesByKey.clear()
        failuresByKey.clear()
        connectedByKey.clear()
    }

    fun isConnected(commKey: Key):Boolean{
        // Asks the Comm itself rather than connectedByKey, and gives false when no Comm exists for
        // the key.
        return commsByKey[commKey.toKey()]?.isConnect() ?: false
    }

    /**
     * Keeps the key registered. If the Comm then reports onDisconnect, the key is still in
     * commsByKey, so a reconnect is scheduled.
     */
    fun disconnect2(commKey: Key) {
        try {
            lock.lock()
            val comm = commsByKey[commKey.toKey()]
            comm?.disconnect()
        } catch (e: Exception) {
        } finally {
            lock.unlock()
        }
    }

    internal abstract fun createComm(appContext: Context?): Comm

    internal abstract fun buildArgs(commKey: Key): Array<String>

    fun setAppContext(appContext: Context?) {
        // Stores the application context, not the context passed in. A null argument stores a
        // reference to null.
        this.appContext = WeakReference(appContext?.applicationContext)
    }

    /**
     * Delay in ms before a rebuild after a connect failure; subclasses may override it.
     */
    open fun getConnectDelay(): Long = 300

    open fun getRetryDelay(): Long = 300
}
