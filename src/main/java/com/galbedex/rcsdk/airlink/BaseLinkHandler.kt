/*
 * Base for link handlers: keeps the last received frame as buffer, a 2000 ms default timeout, and
 * one completion callback that fail and notifySuccess invoke under a shared lock, with null
 * meaning success.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.common.error.SkyException

abstract class BaseLinkHandler: KeyCall {
    override val timeout = 2000L
    var receivedData: ByteArray = byteArrayOf()
    override val buffer: ByteArray
        get() = receivedData
    var callback: ((SkyException?) -> Unit)? = null
    private val lock = Any()

    override fun setCompletionCallback(callback: ((SkyException?) -> Unit)?) {
        this.callback = callback
    }

    override fun fail(e: SkyException) {
        synchronized(
            lock,
        ) {
            callback?.invoke(e)
        }
    }

    override fun notifySuccess() {
        synchronized(
            lock,
        ) {
            callback?.invoke(null)
        }
    }

    override fun emit(receiveData: ByteArray) {
        this.receivedData = receiveData
    }
}
