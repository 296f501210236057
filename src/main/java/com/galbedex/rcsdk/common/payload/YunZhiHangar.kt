/*
 * Drives a hangar device by writing fixed eight-byte commands through the payload pipeline. The
 * wind speed and rainfall reads and the rainfall reset go through sendCmdData, which queues a
 * request on a private AsyncRequestHandler. Incoming bytes reach that handler through onReadData,
 * where a pending request's condition decides whether they are its reply, and the result then
 * flows back to the caller. The platform movement commands are written directly and await no
 * reply. Results reach callers' callbacks only through CallbackDispatcher.post, never on the
 * thread that produced them.
 */
package com.galbedex.rcsdk.common.payload

import com.galbedex.rcsdk.async.AsyncRequestHandler
import com.galbedex.rcsdk.async.ByteConverter
import com.galbedex.rcsdk.async.CallbackDispatcher
import com.galbedex.rcsdk.common.PayloadIndexType
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.DataAbortException
import com.galbedex.rcsdk.common.error.DisconnectException
import com.galbedex.rcsdk.common.error.ErrorException
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.error.TimeoutException
import com.galbedex.rcsdk.common.pipeline.Pipeline

class YunZhiHangar(payloadIndexType: PayloadIndexType, pipeline: Pipeline, connectId: String) :
    BasePayload(payloadIndexType, pipeline, connectId) {

    /**
     * Callers may pass a null callback, in which case the posted task does nothing.
     */
    private fun <T> callOnSuccess(callBack: CompletionCallbackWith<T>?, result: T) {
        CallbackDispatcher.post {
            callBack?.onSuccess(result)
        }
    }

    private fun callOnFailure(callBack: CompletionCallbackWith<*>?, e: SkyException) {
        CallbackDispatcher.post {
            callBack?.onFailure(e)
        }
    }

    /**
     * A null exception signals success to the callback, and any other value is the failure.
     */
    private fun callOnResult(callback: CompletionCallback?, e: SkyException?) {
        CallbackDispatcher.post {
            callback?.onResult(e)
        }
    }

    /**
     * Fails at once with DisconnectException when not connected. Otherwise it queues a request
     * whose exec writes the command. The matching reply, or a TimeoutException if none arrives, is
     * then forwarded to callBack.
     */
    private fun sendCmdData(sendData: ByteArray, callBack: CompletionCallbackWith<ByteArray>?) {
        if (!isConnected()) {
            callOnFailure(callBack, DisconnectException())
            return
        }

        asyncRequestHandler.addRequest(AsyncRequestHandler.Request<ByteArray>(
            id = "0",
            exec = {
                writeData(sendData)
            },
            // A reply belongs to this request when its first two bytes match the command's.
            conditions = object : AsyncRequestHandler.Condition<ByteArray> {
                // For example, a reply starting 0x03 0x03 matches a getRainfall request but not a
                // clearRainfall one, whose command starts 0x03 0x06.
                override fun onHandle(data: ByteArray): Boolean {
                    return data[0] == sendData[0] && data[1] == sendData[1]
                }
            },
            callback = object : AsyncRequestHandler.Callback<ByteArray> {
                override fun onResponse(request: AsyncRequestHandler.Request<ByteArray>, data: ByteArray) {
                    callOnSuccess(callBack, data)
                }

                override fun onResponseTimeout(request: AsyncRequestHandler.Request<ByteArray>) {
                    callOnFailure(callBack, TimeoutException())
                }

            },
        ))
    }

    override val payloadType: PayloadType
        get() = PayloadType.YUNZHI

    /**
     * Every byte array read from the pipeline goes to the request handler, which is the only way
     * queued sendCmdData requests get their replies.
     */
    override fun onReadData(data: ByteArray) {
        asyncRequestHandler.onDataArrived(data)
    }

    /**
     * Holds the requests awaiting replies and is shared by sendCmdData, which adds them, and
     * onReadData, which feeds them data.
     */
    private val asyncRequestHandler: AsyncRequestHandler<ByteArray> =
        AsyncRequestHandler<ByteArray>()

    /**
     * Reports wind speed as the two-byte reading scaled down by ten, or an error on failure.
     */
    fun getWindSpeed(callBack: CompletionCallbackWith<Float>) {
        sendCmdData(byteArrayOf(
            0x02.toByte(),
            0x03.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x01.toByte(),
            0x84.toByte(),
            0x39.toByte(),
        ), object : CompletionCallbackWith<ByteArray> {
            override fun onSuccess(result: ByteArray?) {
                // A null reply is reported as DataAbortException instead of being parsed.
                if (result == null) {
                    callOnFailure(callBack, DataAbortException())
                    return
                }

                try {
                    // The value sits in bytes 3 and 4 of the reply, in tenths.
                    val windSpeed =
                        ByteConverter.run {
                            bytesToHex(
                                byteArrayOf(
                                    result[3],
                                    result[4],
                                )
                            ).run {
                                hexToInt(this!!)
                            }
                        }

                    // Dividing by 10f keeps one decimal place, so a raw value of 123 is reported
                    // as 12.3.
                    callOnSuccess(callBack, windSpeed / 10f)
                }  catch (e: Exception) {
                    // Any exception while parsing, such as a reply too short to hold bytes 3 and
                    // 4, is wrapped in ErrorException.
                    callOnFailure(callBack, ErrorException(e))
                }
            }

            override fun onFailure(e: SkyException?) {
                callOnFailure(callBack, e!!)
            }
        })
    }

    /**
     * Follows the same flow as getWindSpeed with its own command, so a raw 45 is reported as 4.5.
     */
    fun getRainfall(callBack: CompletionCallbackWith<Float>) {
        sendCmdData(
            byteArrayOf(
                0x03.toByte(),
                0x03.toByte(),
                0x00.toByte(),
                0x00.toByte(),
                0x00.toByte(),
                0x01.toByte(),
                0x85.toByte(),
                0xE8.toByte()
            ),
            object : CompletionCallbackWith<ByteArray> {
                override fun onSuccess(result: ByteArray?) {
                    if (result == null) {
                        callOnFailure(callBack, DataAbortException())
                        return
                    }

                    try {
                        // The value sits in bytes 3 and 4 of the reply, in tenths.
                        val rainfall =
                            ByteConverter.run {
                                bytesToHex(
                                    byteArrayOf(
                                        result[3],
                                        result[4],
                                    )
                                ).run {
                                    hexToInt(this!!)
                                }
                            }

                        callOnSuccess(callBack, rainfall / 10f)
                    } catch (e: Exception) {
                        callOnFailure(callBack, ErrorException(e))
                    }
                }

                override fun onFailure(e: SkyException?) {
                    callOnFailure(callBack, e!!)
                }
            })
    }

    /**
     * Any reply that matches the command's first two bytes counts as success, and its content is
     * not inspected.
     */
    fun clearRainfall(callBack: CompletionCallback) {
        sendCmdData(
            byteArrayOf(
                0x03.toByte(),
                0x06.toByte(),
                0x00.toByte(),
                0x00.toByte(),
                0x00.toByte(),
                0x5A.toByte(),
                0x08.toByte(),
                0x13.toByte(),
            ),
            object : CompletionCallbackWith<ByteArray> {
                override fun onSuccess(result: ByteArray?) {
                    callOnResult(callBack, null)
                }

                override fun onFailure(e: SkyException?) {
                    callOnResult(callBack, e!!)
                }
            })
    }

    /**
     * Written straight to the pipeline with no connection check, no queued request and no
     * callback, so the caller gets no confirmation that the platform moved.
     */
    fun platformRise() {
        writeData(byteArrayOf(
            0x01.toByte(),
            0x06.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x01.toByte(),
            0x48.toByte(),
            0x0a.toByte(),
        ))
    }

    /**
     * Works like platformRise, with nothing waiting for a reply.
     */
    fun platformDecline() {
        writeData(byteArrayOf(
            0x01.toByte(),
            0x06.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x02.toByte(),
            0x08.toByte(),
            0x0B.toByte(),
        ))
    }

    /**
     * Also written without awaiting a reply. Its reply would start 0x01 0x06, so it cannot satisfy
     * a pending wind or rainfall request, whose commands start 0x02 or 0x03.
     */
    fun platformStop() {
        writeData(byteArrayOf(
            0x01.toByte(),
            0x06.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x89.toByte(),
            0xCA.toByte(),
        ))
    }
}
