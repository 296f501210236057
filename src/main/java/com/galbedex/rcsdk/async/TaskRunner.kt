/*
 * Runs submitted tasks one at a time, in submission order, on a single background thread.
 * Exceptions are logged and swallowed so that later tasks still run.
 */
package com.galbedex.rcsdk.async

import com.galbedex.rcsdk.log.Logger
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object TaskRunner {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun execute(runnable: Runnable) {
        executor.submit {
            try {
                runnable.run()
            } catch (e: Exception) {
                Logger.getDefault().error("ExecQueue:" + e.message)
            }
        }
    }
}
