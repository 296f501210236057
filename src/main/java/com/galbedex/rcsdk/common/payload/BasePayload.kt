/*
 * Base class for a payload that talks through a Pipeline and can also receive button actions. At
 * construction it installs its own listener on the pipeline. Each connect, failure, disconnect and
 * non-null read first reaches this payload's hooks, then the optional outside commListener. Writes
 * go the other way, and an optional payloadInterceptor may swallow them before they reach the
 * pipeline. Connection state is asked of the pipeline on each call.
 */
package com.galbedex.rcsdk.common.payload

import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.PayloadIndexType
import com.galbedex.rcsdk.common.button.ButtonAction
import com.galbedex.rcsdk.common.button.ButtonHandler
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.pipeline.Pipeline

open abstract class BasePayload(
    override val payloadIndexType: PayloadIndexType,
    private val pipeline: Pipeline,
    override val connectId: String
) : IPayload, ButtonHandler {

    override var commListener: CommListener? = null

    override fun onConnected() {

    }

    override fun onDisconnect() {
    }

    init {
        pipeline.onCommListener = object : CommListener {
            override fun onConnectSuccess() {
                this@BasePayload.onConnected()
                commListener?.onConnectSuccess()
            }

            override fun onConnectFail(e: SkyException?) {
                // A failed connect and a pipeline disconnect both run this payload's onDisconnect
                // hook before the outside commListener.
                this@BasePayload.onDisconnect()
                commListener?.onConnectFail(e)
            }

            override fun onDisconnect() {
                this@BasePayload.onDisconnect()
                commListener?.onDisconnect()
            }

            override fun onReadData(data: ByteArray?) {
                if (data == null) return
                // Each receiver gets its own copy, so neither sees changes the other makes, nor
                // later changes to the pipeline's array.
                this@BasePayload.onReadData(data.clone())
                commListener?.onReadData(data.clone())
            }

        }

    }

    override fun writeData(data: ByteArray) {
        // A true result from the interceptor consumes the write; false, or no interceptor, passes
        // the same array to the pipeline.
        payloadInterceptor?.apply {
            if (interceptWriteData(data)) {
                return
            }
        }
        pipeline.writeData(data)
    }

    override fun isConnected(): Boolean {
        return pipeline.isConnected()
    }

    override var payloadInterceptor: PayloadInterceptor? = null

    override fun onHandleButton(
        action: ButtonAction,
        oldValue: Int,
        newValue: Int,
        buttonValues: IntArray,
        callback: CompletionCallback
    ) {

    }
}
