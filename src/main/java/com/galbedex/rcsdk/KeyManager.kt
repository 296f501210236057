/*
 * Runs get, set and action requests on keys one at a time per queue, and keeps polling
 * subscriptions for listeners. set, get and action each build a fresh KeyCall and work out a queue
 * id. They add a RequestKey to ListenerRegistry.listenersByKey and ask execKeyCallIfCan to start
 * work. That method starts one session for each idle queue, records it in keyCalls, arms its
 * timeout and runs its exec block, which sends the command. The completion callback frees the
 * queue, answers any merged requests and then calls execKeyCallIfCan again, so the next queued
 * request starts. Both maps are only touched under ListenerRegistry.registryLock.
 */
package com.galbedex.rcsdk

import com.galbedex.rcsdk.airlink.KeyCall
import com.galbedex.rcsdk.async.CallbackDispatcher
import com.galbedex.rcsdk.async.RequestKey
import com.galbedex.rcsdk.async.ListenerKey
import com.galbedex.rcsdk.async.ListenerRegistry
import com.galbedex.rcsdk.async.RequestType
import com.galbedex.rcsdk.async.TaskRunner
import com.galbedex.rcsdk.async.TimerScheduler
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.callback.KeyListener
import com.galbedex.rcsdk.common.error.NotSupportedException
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.error.TimeoutException
import com.galbedex.rcsdk.key.info.KeyInfo
import com.galbedex.rcsdk.log.Logger
import java.util.ArrayList
import java.util.LinkedList
import java.util.TimerTask

/**
 * Needed because the stored callbacks are typed Any and are cast back to CompletionCallbackWith<T>
 * when merged results are delivered.
 */
@Suppress("UNCHECKED_CAST")
object KeyManager {
    /**
     * Builds a new KeyCall for every request by reflection. With no args it uses the no-arg
     * constructor. Otherwise it looks up a constructor with one String parameter per arg, so two
     * args need (String, String). A reflection failure is thrown to the caller of set, get, action
     * or listen.
     */
    private fun <T> newKeyCall(keyInfo: KeyInfo<T>): KeyCall {
        return if (keyInfo.keyCallArgs.isNullOrEmpty()) {
            keyInfo.keyCall.newInstance()
        } else {
            keyInfo.keyCall.getConstructor(*keyInfo.keyCallArgs.map { String::class.java }
                .toTypedArray())
                .newInstance(*keyInfo.keyCallArgs)
        }
    }

    /**
     * A null onlyAppIds means no restriction. Otherwise the registry's deviceName must equal one
     * entry, ignoring case. An empty list rejects every call.
     */
    private fun checkAuth(keyInfo: KeyInfo<*>): Boolean {
        val onlyAppIds = keyInfo.onlyAppIds
        if (onlyAppIds == null) return true
        val deviceName = ListenerRegistry.deviceName
        return onlyAppIds.any { it.equals(deviceName, ignoreCase = true) }
    }

    /**
     * The returned id is the queue key, so it decides which requests wait for each other. With
     * Split, one key gets three queues, one per type, such as "SET_<keyId>" and "GET_<keyId>".
     * With OnlyKeyId, all types for a key share one queue. Any other mode puts the key in a single
     * queue named "Default", shared with every other key in that mode.
     */
    private fun getRequestId(
        keyInfo: KeyInfo<*>,
        requestType: RequestType
    ): String {
        return if (keyInfo.queue == KeyInfo.QueueMode.Split) {
            when (requestType) {
                RequestType.SET -> "SET_${keyInfo.keyId}"
                RequestType.GET -> "GET_${keyInfo.keyId}"
                RequestType.ACTION -> "ACTION_${keyInfo.keyId}"
            }
        } else if (keyInfo.queue == KeyInfo.QueueMode.OnlyKeyId) {
            keyInfo.keyId
        } else {
            KeyInfo.QueueMode.Default.name
        }
    }

    /**
     * Looks the session up by queue id when the timer fires, not when it is created. It does
     * nothing if no session is running under that id at that moment.
     */
    private fun createRequestingKeyTimeoutTask(requestId: String): TimerTask {
        return object : TimerTask() {
            override fun run() {
                val session = synchronized(ListenerRegistry.registryLock) {
                    ListenerRegistry.keyCalls[requestId]
                }
                session?.keyCall?.fail(TimeoutException())
            }
        }
    }

    private fun putExecQueueOrRun(
        requestId: String,
        keyInfo: KeyInfo<*>,
        keyCall: KeyCall,
        requestType: RequestType,
        callback: Any,
        exec: Runnable
    ) {
        // The timeout task is created here but only scheduled once execKeyCallIfCan starts this
        // session.
        val clientSession = RequestKey(
            requestId,
            keyInfo,
            keyCall,
            requestType,
            exec,
            createRequestingKeyTimeoutTask(requestId),
            callback
        )
        // New requests go to the tail, and the list is created for the first request on a queue
        // id.
        synchronized(ListenerRegistry.registryLock) {
            ListenerRegistry.listenersByKey.getOrPut(requestId) {
                ArrayList()
            }.apply {
                add(clientSession)
            }
        }
        // If the queue already has a running session, the request just waits; it is started from
        // that session's completion callback.
        execKeyCallIfCan()
    }

    /**
     * Works on TaskRunner. Sessions are picked inside the lock but started after it is released,
     * so exec and send never run while holding registryLock.
     */
    private fun execKeyCallIfCan() = TaskRunner.execute{
        val callSessions = LinkedList<RequestKey>()
        synchronized(ListenerRegistry.registryLock) {
            val requestingKeys = ListenerRegistry.keyCalls.keys
            val queueKeys = ListenerRegistry.listenersByKey.keys
            // Each queue key absent from keyCalls is idle, so one session from it is started; the
            // started session is stored in keyCalls under the same key, which keeps that queue
            // busy until its completion callback removes it. A running session whose queue is
            // already emptied has no queue key, so the two sets are compared by content, not size.
            if (!requestingKeys.containsAll(queueKeys)) {
                var callKeysToRemove: LinkedList<String>? = null
                queueKeys.forEach { queueKey ->
                    if (!requestingKeys.contains(queueKey)) {
                        try {
                            // The head of the queue decides which element is taken, using its
                            // queue mode, request type and merge flags.
                            val listeners = ListenerRegistry.listenersByKey[queueKey]!!
                            val callSession = listeners[0]
                            // With merging, the newest matching request is started and the older
                            // ones stay queued to be answered by its result. For example, a Split
                            // queue [set1, set2, set3] with mergeSet starts set3, and set3's
                            // completion answers set1 and set2. A Split queue holds a single type,
                            // so it takes the last element. OnlyKeyId searches backwards for the
                            // last request of the head's type. Without merging,
                            // indices.firstOrNull() is 0 on a non-empty list, so the head is
                            // taken.
                            val nextSession = when (callSession.keyInfo.queue) {
                                KeyInfo.QueueMode.Split -> when (callSession.requestType) {
                                    RequestType.SET ->
                                        if (callSession.keyInfo.mergeSet) listeners.removeAt(listeners.size - 1) else listeners.removeAt(
                                            0
                                        )

                                    RequestType.GET ->
                                        if (callSession.keyInfo.mergeGet) listeners.removeAt(listeners.size - 1) else listeners.removeAt(
                                            0
                                        )

                                    else -> listeners.removeAt(0)
                                }

                                KeyInfo.QueueMode.OnlyKeyId ->
                                    when (callSession.requestType) {
                                        RequestType.SET ->
                                            if (callSession.keyInfo.mergeSet) {
                                                listeners
                                                    .indices
                                                    .reversed()
                                                    .firstOrNull { listeners[it].requestType == RequestType.SET }
                                                    .let { listeners.removeAt(it ?: 0) }
                                            } else {
                                                listeners
                                                    .indices
                                                    .firstOrNull()
                                                    .let { listeners.removeAt(it ?: 0) }
                                            }

                                        RequestType.GET ->
                                            if (callSession.keyInfo.mergeGet) {
                                                listeners
                                                    .indices
                                                    .reversed()
                                                    .firstOrNull { listeners[it].requestType == RequestType.GET }
                                                    .let { listeners.removeAt(it ?: 0) }
                                            } else {
                                                listeners
                                                    .indices
                                                    .firstOrNull()
                                                    .let { listeners.removeAt(it ?: 0) }
                                            }

                                        else -> listeners.removeAt(0)
                                    }


                                else -> listeners.removeAt(0)
                            }
                            // Storing the session in keyCalls marks the queue busy until the
                            // completion callback removes it.
                            callSessions.add(nextSession)
                            ListenerRegistry.keyCalls[queueKey] = nextSession
                            // Emptied queues are removed after the loop, because removing from the
                            // keySet while iterating it would throw
                            // ConcurrentModificationException. An empty list left in the map would
                            // make listeners[0] throw on the next pass.
                            if (listeners.size <= 0) {
                                if (callKeysToRemove == null)
                                    callKeysToRemove = LinkedList<String>()
                                callKeysToRemove.add(queueKey)
                            }
                        } catch (e: Exception) {
                            // An unexpected error on one queue is logged, and the loop goes on
                            // with the other queues.
                            Logger.getDefault().error("这里不应该有异常：$e")
                        }
                    }
                }
                callKeysToRemove?.forEach {
                    ListenerRegistry.listenersByKey.remove(it)
                }
            }
        }
        callSessions.forEach {
            try {
                // The timeout is armed before exec runs, with a delay of the KeyCall's own
                // timeout.
                TimerScheduler.getInstance().schedule(it.timeoutTask, it.keyCall.timeout)
                it.exec.run()
            }catch (e : Exception){
                // A failing request does not keep the remaining ones from starting.
            }
        }
    }

    fun <T> set(keyInfo: KeyInfo<T>, arg : T, callback: CompletionCallback) {
        // A key that cannot be set, or an app that is not allowed, still gets an answer through
        // the dispatcher, never synchronously. Nothing is queued in that case.
        if (!keyInfo.canSet || checkAuth(keyInfo).not()) {
            CallbackDispatcher.post{
                callback.onResult(NotSupportedException())
            }
            return
        }
        val keyCall = newKeyCall(keyInfo)
        val requestType = RequestType.SET
        val requestId = getRequestId(keyInfo, requestType)
        putExecQueueOrRun(requestId, keyInfo, keyCall, requestType, callback) {
            // The completion callback is installed before send, so a fast reply is not missed.
            keyCall.setCompletionCallback { e ->
                var taskToRemove: LinkedList<RequestKey>? = null
                // Removing the session from keyCalls frees the queue. With mergeSet, queued
                // requests of the same type created no later than the finished one are taken out.
                // For example, set1 and set2 queued before the running set3 are removed, while a
                // set4 added afterwards stays queued.
                val currentKey: RequestKey? = synchronized(ListenerRegistry.registryLock) {
                    val currentKey =
                        ListenerRegistry.keyCalls.remove(requestId)
                    // Default queues never merge, even when mergeSet is true.
                    if (currentKey?.keyInfo?.queue != KeyInfo.QueueMode.Default && currentKey != null && currentKey.keyInfo?.mergeSet == true) {
                        ListenerRegistry.listenersByKey[requestId]?.forEach {
                            if (it.requestType == currentKey.requestType && it.createdAt <= currentKey.createdAt) {
                                if (taskToRemove == null) taskToRemove = LinkedList<RequestKey>()
                                taskToRemove.add(it)
                            }
                        }
                        taskToRemove?.forEach(ListenerRegistry.listenersByKey[requestId]!!::remove)
                        // An emptied list is dropped so execKeyCallIfCan never reads index 0 of an
                        // empty queue.
                        if ((ListenerRegistry.listenersByKey[requestId]?.size
                                ?: 0) <= 0
                        ) ListenerRegistry.listenersByKey.remove(requestId)
                    }
                    return@synchronized currentKey
                }
                currentKey?.timeoutTask?.cancel()
                Logger.getDefault().debug("Key Set结果合并数量 ${taskToRemove?.size ?: 0}")
                // Every merged request gets the same result as the one that actually ran, error or
                // null.
                taskToRemove?.forEach {
                    CallbackDispatcher.post {
                        (it.callback as? CompletionCallback)?.onResult(e)
                    }
                }
                CallbackDispatcher.post {
                    callback.onResult(e)
                }
                // The callback is cleared before the next request starts, so a late completion on
                // this KeyCall cannot answer twice.
                keyCall.setCompletionCallback(null)
                execKeyCallIfCan()
            }
            keyCall.send(keyInfo.cmdConverter.encode(arg))
        }
    }

    fun <T> get(keyInfo: KeyInfo<T>, callback: CompletionCallbackWith<T>) {
        // Mirrors set: rejection is reported through onFailure on the dispatcher, and nothing is
        // queued.
        if (!keyInfo.canGet || checkAuth(keyInfo).not()) {
            CallbackDispatcher.post{
                callback.onFailure(NotSupportedException())
            }
            return
        }
        val keyCall = newKeyCall(keyInfo)
        val requestType = RequestType.GET
        val requestId = getRequestId(keyInfo, requestType)
        putExecQueueOrRun(requestId, keyInfo, keyCall, requestType, callback) {
            keyCall.setCompletionCallback { e ->
                var taskToRemove: LinkedList<RequestKey>? = null
                val currentKey = synchronized(ListenerRegistry.registryLock) {
                    val currentKey =
                        ListenerRegistry.keyCalls.remove(requestId)
                    // Same merging as set, but controlled by mergeGet.
                    if (currentKey?.keyInfo?.queue != KeyInfo.QueueMode.Default && currentKey != null && currentKey.keyInfo?.mergeGet == true) {
                        ListenerRegistry.listenersByKey[requestId]?.forEach {
                            if (it.requestType == currentKey.requestType && it.createdAt <= currentKey.createdAt) {
                                if (taskToRemove == null) taskToRemove = LinkedList<RequestKey>()
                                taskToRemove.add(it)
                            }
                        }
                        taskToRemove?.forEach(ListenerRegistry.listenersByKey[requestId]!!::remove)
                        if ((ListenerRegistry.listenersByKey[requestId]?.size
                                ?: 0) <= 0
                        ) ListenerRegistry.listenersByKey.remove(requestId)
                    }
                    return@synchronized currentKey
                }
                currentKey?.timeoutTask?.cancel()
                if (e == null) {
                    // The buffer is decoded once, and that single value goes to the finished
                    // request and to every merged one.
                    val result = keyInfo.cmdConverter.decode(keyCall.buffer)
                    Logger.getDefault().debug("Key Get结果合并数量 ${taskToRemove?.size ?: 0}")
                    taskToRemove?.forEach {
                        CallbackDispatcher.post {
                            (it.callback as? CompletionCallbackWith<T>)?.onSuccess(result)
                        }
                    }
                    CallbackDispatcher.post {
                        callback.onSuccess(result)
                    }
                } else {
                    // On error, the merged requests and the caller all get the same exception
                    // through onFailure.
                    taskToRemove?.forEach {
                        CallbackDispatcher.post {
                            (it.callback as? CompletionCallbackWith<T>)?.onFailure(e)
                        }
                    }
                    CallbackDispatcher.post {
                        callback.onFailure(e)
                    }
                }
                keyCall.setCompletionCallback(null)
                execKeyCallIfCan()
            }
            keyCall.send(keyInfo.cmdConverter.buildReadRequest())
        }
    }

    /**
     * Has no merging: each action runs on its own and only its own callback is answered.
     */
    fun <T> action(keyInfo: KeyInfo<T>, callback: CompletionCallback) {
        if (!keyInfo.canAction || checkAuth(keyInfo).not()) {
            CallbackDispatcher.post{
                callback.onResult(NotSupportedException())
            }
            return
        }
        val keyCall = newKeyCall(keyInfo)
        val requestType = RequestType.ACTION
        val requestId = getRequestId(keyInfo, requestType)
        putExecQueueOrRun(requestId, keyInfo, keyCall, requestType, callback) {
            keyCall.setCompletionCallback { e ->
                val currentKey =
                    synchronized(ListenerRegistry.registryLock) { ListenerRegistry.keyCalls.remove(requestId) }
                currentKey?.timeoutTask?.cancel()
                // Success is reported as onResult(null) and failure as onResult(e).
                if (e == null) {
                    CallbackDispatcher.post {
                        callback.onResult(null)
                    }
                } else {
                    CallbackDispatcher.post {
                        callback.onResult(e)
                    }
                }
                keyCall.setCompletionCallback(null)
                execKeyCallIfCan()
            }
            keyCall.send(keyInfo.cmdConverter.buildReadRequest())
        }
    }

    fun <T> listen(keyInfo: KeyInfo<T>, listener: KeyListener<T>): SkyException? {
        // Unlike the other entry points, a rejection is returned to the caller instead of being
        // posted.
        if (!keyInfo.canListen || checkAuth(keyInfo).not()) {
            return NotSupportedException()
        }
        val keyCall = newKeyCall(keyInfo)
        // When the converter builds an empty read request, no read is sent and no timer is
        // scheduled, but the listener is still registered.
        val isSendNeed = keyInfo.cmdConverter.buildReadRequest().isNotEmpty()
        // Each run sends a read request. The task is scheduled once at a fixed period (a TimerTask
        // cannot be scheduled again), so polling repeats every keyCall.timeout until cancelled.
        val checkRunnable = object : TimerTask() {
            override fun run() {
                keyCall.send(keyInfo.cmdConverter.buildReadRequest())
            }
        }
        // The first notification passes null as the old value. oldValue is updated inside the
        // posted block, so each notification sees the value delivered just before it.
        var oldValue: T? = null
        keyCall.setCompletionCallback { e ->
            if (e == null) {
                val element = keyInfo.cmdConverter.decode(keyCall.buffer)
                CallbackDispatcher.post {
                    listener.onValueChange(
                        oldValue,
                        element
                    )
                    oldValue = element
                }
            }
        }
        if (isSendNeed) {
            // The first read is only sent when no registered listener already uses this keyId.
            // Each new listener still gets its own polling timer.
            if (ListenerRegistry.pendingKeys.none {
                    return@none it.readKeyId == keyInfo.keyId
                }) keyCall.send(keyInfo.cmdConverter.buildReadRequest())
            TimerScheduler.getInstance().schedule(checkRunnable, keyCall.timeout, keyCall.timeout)
        }
        // The entry keeps the KeyCall and timer so cancelListen can detach the callback and stop
        // polling.
        ListenerRegistry.pendingKeys.add(
            ListenerKey(
                keyInfo.keyId,
                keyCall,
                listener,
                checkRunnable
            )
        )
        return null
    }

    /**
     * Finds the first entry whose listener equals the argument, so a listener registered twice
     * needs two calls. An unknown listener is ignored.
     */
    fun <T> cancelListen(listener: KeyListener<T>) {
        ListenerRegistry.pendingKeys.firstOrNull { it.readKeyListener == listener }?.let {
            // Clearing the completion callback first stops decoding and notifications before the
            // polling timer is cancelled.
            it.readKeyCall.setCompletionCallback(null)
            it.readTimeout.cancel()
            ListenerRegistry.pendingKeys.remove(it)
        }
    }
}
