/*
 * Queues requests per id and lets at most one request per id be in flight at a time, matching
 * incoming data against the in-flight requests. addRequest queues a request and schedules
 * dispatchReady, which moves one queued request per idle id into requestingMap, arms its timeout
 * task and runs its exec outside the lock. Each in-flight request then ends either in
 * onDataArrived, when its condition accepts data, or in its timeout task; both paths call
 * notifyResult, which also completes queued requests merged into it and schedules the next
 * dispatch. All three maps are read and written only under lock.
 */
package com.galbedex.rcsdk.async

import com.galbedex.rcsdk.log.Logger
import java.util.LinkedList
import java.util.TimerTask

class AsyncRequestHandler<T> {
    /**
     * Requests not yet dispatched, in arrival order per id; a key is removed as soon as its list
     * empties, so no list here is ever left empty.
     */
    private val requestMap = HashMap<String, MutableList<Request<T>>>()
    /**
     * The single in-flight request per id; set by dispatchReady and removed by a data match or a
     * timeout.
     */
    private var requestingMap = HashMap<String, Request<T>>()
    /**
     * Holds the timer task of each in-flight request, under the same keys as requestingMap.
     */
    private var requestingTimeoutMap = HashMap<String, TimerTask>()

    private val lock = Any()

    /**
     * Picks work under the lock but schedules timers and runs exec after releasing it, so exec and
     * the timer scheduler never run while the lock is held.
     */
    private fun dispatchReady() {
        val readyTaskList = LinkedList<Request<T>>()
        val readyTimeTaskList = LinkedList<TimerTask>()
        synchronized(lock) {
            val allRequestId: Set<String> = requestMap.keys
            val requestingIds = requestingMap.keys
            // An id in flight whose queue is already emptied has no queue key, so the two sets are
            // compared by content, not size.
            if (!requestingIds.containsAll(allRequestId)) {
                var emptyList: LinkedList<String>? = null
                for (id in allRequestId) {
                    if (!requestingIds.contains(id)) {
                        try {
                            // The !! and tempList[0] hold because ids come from requestMap keys
                            // and emptied lists are removed below.
                            val tempList = requestMap[id]!!
                            val request: Request<T>
                            val head = tempList[0]
                            // Example: queue [A(m1), B, C(m1)] has head A with mergeId m1; the
                            // scan from the end finds C at index 2, so C is dispatched while A
                            // stays queued until notifyResult sweeps it as an older merge.
                            if (head.mergeId != null) {
                                var index = 0
                                val count = tempList.size
                                for (i in count - 1 downTo 0) {
                                    if (tempList[i].mergeId == head.mergeId) {
                                        index = i
                                        break
                                    }
                                }
                                request = tempList.removeAt(index)
                            } else {
                                request = tempList.removeAt(0)
                            }
                            readyTaskList.add(request)
                            // The timer is created here but only scheduled after the lock is
                            // released.
                            val timeTask = createTimeoutTask(id)
                            readyTimeTaskList.add(timeTask)
                            // Marks the id busy, so later dispatches skip it until a match or a
                            // timeout removes it.
                            requestingMap[id] = request
                            requestingTimeoutMap[id] = timeTask
                            // Emptied keys are collected and removed after the loop, because
                            // removing from requestMap while iterating its key set would throw
                            // ConcurrentModificationException.
                            if (tempList.size <= 0) {
                                if (emptyList == null) {
                                    emptyList = LinkedList()
                                }
                                emptyList.add(id)
                            }
                        } catch (e: Exception) {
                            Logger.getDefault()
                                .error("AsyncRequestHandler-runIfCan1-这里不应该有异常：$e")
                        }
                    }
                }
                if (emptyList != null) {
                    for (id in emptyList) {
                        requestMap.remove(id)
                    }
                }
            }
        }

        // Both lists were appended together, so the same index pairs a request with its timer.
        for ((index, request) in readyTaskList.withIndex()) {
            try {
                TimerScheduler.getInstance()
                    .schedule(readyTimeTaskList[index], request.timeout)
            } catch (e: Exception) {
                Logger.getDefault()
                    .error("AsyncRequestHandler-runIfCan2-这里不应该有异常：$e")
            }
            try {
                request.exec.run()
            } catch (e: Exception) {
                // A task that throws ends its request at once as a timeout, unless data or the
                // timer already ended it, so the id is freed.
                if (readyTimeTaskList[index].cancel()) readyTimeTaskList[index].run()
            }
        }
    }

    /**
     * If the id already has a request in flight, the new one waits in the queue until that request
     * ends.
     */
    fun addRequest(request: Request<T>) {
        synchronized(lock) {
            var requestList = requestMap[request.id]
            if (requestList == null) {
                requestList = ArrayList()
                requestMap[request.id] = requestList
            }
            requestList.add(request)
        }
        schedule()
    }

    /**
     * One data item can complete in-flight requests of several ids; a condition that throws is
     * logged and counts as no match.
     */
    fun onDataArrived(data: T) {
        var matchedList: ArrayList<Request<T>>? = null
        var timeTaskList: ArrayList<TimerTask>? = null
        var matchedIdList: ArrayList<String>? = null
        synchronized(lock) {
            for ((requestId, request) in requestingMap) {
                try {
                    if (request.conditions.onHandle(data)) {
                        if (matchedList == null) {
                            matchedList = ArrayList()
                            timeTaskList = ArrayList()
                            matchedIdList = ArrayList()
                        }
                        matchedList.add(request)
                        // The !! holds because timer entries are added and removed together with
                        // requestingMap entries.
                        timeTaskList?.add(requestingTimeoutMap[requestId]!!)
                        matchedIdList?.add(requestId)
                    }
                } catch (e: Exception) {
                    Logger.getDefault().debug("AsyncRequestHandler:" + e.message)
                }
            }

            // Removal happens after the loop for the same ConcurrentModificationException reason
            // as in dispatchReady.
            matchedIdList?.forEach {
                requestingMap.remove(it)
                requestingTimeoutMap.remove(it)
            }

        }
        timeTaskList?.forEach {
            it.cancel()
        }
        matchedList?.forEach {
            notifyResult(it, false, data)
        }
    }

    /**
     * The task captures only the id; when run it takes whatever is in flight for that id and
     * reports a timeout with null data, and reports nothing if the entry is already gone.
     */
    private fun createTimeoutTask(requestId: String): TimerTask {
        return object : TimerTask() {
            override fun run() {
                var request: Request<T>? = null
                synchronized(lock) {
                    request = requestingMap.remove(requestId)
                    requestingTimeoutMap.remove(requestId)
                }
                request?.let {
                    notifyResult(it, true, null)
                }
            }
        }
    }

    /**
     * For a request with a mergeId, queued requests of the same id and mergeId created no later
     * get the same outcome first. Example: queued A(m1, t=10) and B(m1, t=30), finished C(m1,
     * t=20): A is completed with C, B stays queued.
     */
    private fun notifyResult(request: Request<T>, isTimeout: Boolean, data: T?) {
        var needMergeList: ArrayList<Request<T>>? = null
        var requestList: MutableList<Request<T>>? = null
        synchronized(lock) {
            if (request.mergeId != null) {
                requestList = requestMap[request.id]
                requestList?.let {
                    for (req in it) {
                        if (req.mergeId == request.mergeId && req.createTime <= request.createTime) {
                            if (needMergeList == null) {
                                needMergeList = ArrayList<Request<T>>()
                            }
                            needMergeList?.add(req)
                        }
                    }
                }
                needMergeList?.forEach {
                    requestList?.remove(it)
                }
                requestList?.let {
                    if (it.size <= 0) {
                        requestMap.remove(request.id)
                    }
                }
            }
        }

        needMergeList?.forEach {
            try {
                if (isTimeout) {
                    it.callback?.onResponseTimeout(it)
                } else {
                    it.callback?.onResponse(it, data!!)
                }
            } catch (e: Exception) {
                // callback failures are ignored
            }
        }

        try {
            if (isTimeout) {
                request.callback?.onResponseTimeout(request)
            } else {
                request.callback?.onResponse(request, data!!)
            }
        } catch (e: Exception) {
            // callback failures are ignored
        }
        // Triggers another dispatch so the id's next queued request can go in flight.
        schedule()
    }

    /**
     * dispatchReady runs on TaskRunner instead of the caller's thread.
     */
    private fun schedule() {
        TaskRunner.execute {
            dispatchReady()
        }
    }

    class Request<T>(
        val id: String,
        val exec: Runnable,
        val conditions: Condition<T>,
        val timeout: Long = 3000,
        var callback: Callback<T>? = null,
        var mergeId: String? = null
    ) {
        /**
         * Wall-clock time at construction; notifyResult compares it to decide which queued merges
         * are swept.
         */
        val createTime: Long

        init {
            createTime = System.currentTimeMillis()
        }
    }

    /**
     * Returns true when the data answers the request.
     */
    interface Condition<T> {
        fun onHandle(data: T): Boolean
    }

    /**
     * onResponse gets the matched data; onResponseTimeout is called when the timer fires or exec
     * throws. Exceptions from either are swallowed.
     */
    interface Callback<T> {
        fun onResponse(request: Request<T>, data: T)
        fun onResponseTimeout(request: Request<T>)
    }

}
