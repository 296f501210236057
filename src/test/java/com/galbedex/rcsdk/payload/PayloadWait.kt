package com.galbedex.rcsdk.payload

import com.galbedex.rcsdk.PayloadManager
import com.galbedex.rcsdk.waitUntil
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.payload.IPayload
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** What a payload's CompletionCallbackWith gives: the value or the error (null if nothing came in 8 s). */
fun <T> value(call: (CompletionCallbackWith<T>) -> Unit): Any? {
    val results = LinkedBlockingQueue<Any>()
    call(object : CompletionCallbackWith<T> {
        override fun onSuccess(t: T) { results.put(t ?: "null") }
        override fun onFailure(error: SkyException?) { results.put(error ?: "no error") }
    })
    return results.poll(8, TimeUnit.SECONDS)
}

/** What a payload's CompletionCallback gives: "ok" or the error. */
fun done(call: (CompletionCallback) -> Unit): Any? = value<Any> { c -> call(CompletionCallback { e -> if (e == null) c.onSuccess("ok") else c.onFailure(e) }) }

/** Connects a payload as an app does and waits until its link is up. */
fun <P : IPayload> connected(payload: IPayload?): P {
    PayloadManager.connectPayload(payload!!)
    waitUntil { payload.isConnected() }
    @Suppress("UNCHECKED_CAST")
    return payload as P
}
