/*
 * Runs posted callbacks off the caller's thread: on the Android main looper when enabled, or
 * otherwise one at a time, in posting order, on a single background thread started when the object
 * is first used.
 */
package com.galbedex.rcsdk.async

import android.os.Handler
import android.os.Looper
import java.util.concurrent.LinkedBlockingQueue

internal object CallbackDispatcher {
    private val taskQueue = LinkedBlockingQueue<Runnable>()
    private val mainHandler: Handler
    /**
     * Read on every post, so changing it affects only later posts; tasks already queued still run
     * on the background thread.
     */
    private var mainThreadCallBack = false
    private val callbackThread: Thread

    init {
        mainHandler = Handler(Looper.getMainLooper())
        callbackThread = object : Thread() {
            override fun run() {
                currentThread().name = "SKY_CALLBACK_THREAD"
                // Loops forever; an exception from one task is printed and the loop moves on to
                // the next.
                while (true) {
                    try {
                        val runnable = taskQueue.take()
                        runnable?.run()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
        callbackThread.start()
    }

    fun setMainThreadCallBack(mainThreadCallBack: Boolean) {
        this.mainThreadCallBack = mainThreadCallBack
    }

    /**
     * Returns false only if put is interrupted; the queue is unbounded, so put never waits for
     * space.
     */
    fun post(runnable: Runnable): Boolean {
        try {
            if (mainThreadCallBack) {
                mainHandler.post(runnable)
            } else {
                taskQueue.put(runnable)
            }
        } catch (e: InterruptedException) {
            e.printStackTrace()
            return false
        }
        return true
    }
}
