/*
 * Bridges an AI camera link to callbacks. Subclasses supply writeData and isConnected and pass
 * received bytes to receiveData. Each request method packs a payload, tags it with the next
 * sequence number and hands it to sendCmdData, which queues it in the shared AsyncRequestHandler
 * with a ResponseMatcher and a 3000 timeout. receiveData turns incoming bytes into commands
 * through the parser and offers each one to the handler so that a matching request completes. It
 * also pushes tracking reports to onSkyAiCamMsgListener. Small adapter classes turn the raw reply
 * into the callback type the caller gave.
 */
package com.galbedex.rcsdk.aicamera

import com.galbedex.rcsdk.async.AsyncRequestHandler
import com.galbedex.rcsdk.async.ByteConverter
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.DataAbortException
import com.galbedex.rcsdk.common.error.DisconnectException
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.error.TimeoutException
import com.galbedex.rcsdk.common.payload.SkyAiCamMsgListener
import com.galbedex.rcsdk.common.payload.TrackStatus
import com.galbedex.rcsdk.common.payload.VideoStreamType
import com.galbedex.rcsdk.internal.payload.SKYAIISPParameter
import com.galbedex.rcsdk.log.Logger
import kotlin.experimental.and

abstract class AiCamController {

    /**
     * Receives the target reports built in receiveData; while it is null, reports are parsed and
     * then dropped.
     */
    var onSkyAiCamMsgListener: SkyAiCamMsgListener? = null
    /**
     * Gates printLog; it is true by default, so every sent and received frame is logged in hex.
     */
    var isDebug = true
    private val parser = AiCameraCmdParser()
    /**
     * Holds pending requests, each keyed by its funCmd as text; sendCmdData adds them and
     * receiveData completes them.
     */
    private val asyncRequestHandler = AsyncRequestHandler<AiCameraCmd>()

    /**
     * seq counts up on every request, and the value sent is seq % MAX_SEQ, so it runs from 0 to
     * 65534 and wraps; for example, seq 65535 sends 0.
     */
    private var seq = 0
    private val MAX_SEQ = 65535

    private fun printLog(log: String) {
        if (isDebug) {
            Logger.getDefault().debug(log)
        }
    }

    /**
     * The subclass calls this with each chunk read from the link; one chunk may finish zero, one
     * or several commands.
     */
    fun receiveData(data: ByteArray) {
        printLog("接收数据:" + ByteConverter.bytesToHex(data) + " len:" + data.size)
        // Bytes go to the parser one at a time; parseByte returns null until a byte finishes a
        // command, and those bytes are skipped.
        for (datum in data) {
            val cmd = parser.parseByte(datum.toInt())
            if (null == cmd) {
                continue
            }
            // Every parsed command is offered to pending requests first. A funCmd 2 stop frame
            // can therefore both answer stopTracking and be reported below.
            asyncRequestHandler.onDataArrived(cmd)
            //判断目标是否正在跟踪数据 状态只有1和3
            if (cmd.funCmd == 2 && cmd.payload != null) {
                // The 19-byte minimum covers status, video type, camera type and eight 16-bit
                // fields; shorter frames are still offered to requests but never reported.
                if (cmd.payload.size >= 19) {
                    // Only statuses 1 and 3 are reported; any other status byte is ignored here.
                    if (cmd.payload[0].toInt() == 1 || cmd.payload[0].toInt() == 3) {
                        val videoType = cmd.payload[1].toInt() and 0xFF
                        val camType = cmd.payload[2].toInt() and 0xFF
                        // Each 16-bit value is little-endian: the low byte is masked to 0..255 and
                        // the high byte is shifted and masked so sign extension cannot leak in;
                        // bytes 0x34, 0x12 give 0x1234 = 4660.
                        val targetCenterX =
                            (cmd.payload[3].toInt() and 0xFF) or (cmd.payload[4].toInt() shl 8 and 0xFF00)
                        val targetCenterY =
                            (cmd.payload[5].toInt() and 0xFF) or (cmd.payload[6].toInt() shl 8 and 0xFF00)
                        val targetWidth =
                            (cmd.payload[7].toInt() and 0xFF) or (cmd.payload[8].toInt() shl 8 and 0xFF00)
                        val targetHeight =
                            (cmd.payload[9].toInt() and 0xFF) or (cmd.payload[10].toInt() shl 8 and 0xFF00)
                        val rectTopX =
                            (cmd.payload[11].toInt() and 0xFF) or (cmd.payload[12].toInt() shl 8 and 0xFF00)
                        val rectTopY =
                            (cmd.payload[13].toInt() and 0xFF) or (cmd.payload[14].toInt() shl 8 and 0xFF00)
                        val rectFarX =
                            (cmd.payload[15].toInt() and 0xFF) or (cmd.payload[16].toInt() shl 8 and 0xFF00)
                        val rectFarY =
                            (cmd.payload[17].toInt() and 0xFF) or (cmd.payload[18].toInt() shl 8 and 0xFF00)
                        var centerRotationX = 0
                        var centerRotationY = 0
                        var farRotationX = 0
                        // A payload shorter than 25 bytes throws here. The catch then zeroes the
                        // three optional fields.
                        try {
                            centerRotationX =
                                (cmd.payload[19].toInt() and 0xFF) or (cmd.payload[20].toInt() shl 8 and 0xFF00)
                            centerRotationY =
                                (cmd.payload[21].toInt() and 0xFF) or (cmd.payload[22].toInt() shl 8 and 0xFF00)
                            farRotationX =
                                (cmd.payload[23].toInt() and 0xFF) or (cmd.payload[24].toInt() shl 8 and 0xFF00)
                        } catch (ignored: Exception) {
                            centerRotationX = 0
                            centerRotationY = 0
                            farRotationX = 0
                        }
                        // Status 1 maps to Tracking, and the only other value that reaches here is
                        // 3, which maps to Stop.
                        val status = if (cmd.payload[0].toInt() == 1) {
                            TrackStatus.Tracking
                        } else {
                            TrackStatus.Stop
                        }
                        if (onSkyAiCamMsgListener != null) {
                            onSkyAiCamMsgListener!!.onSkyAiCamTarget(
                                status,
                                VideoStreamType.valueOf(videoType),
                                camType,
                                targetCenterX,
                                targetCenterY,
                                targetWidth,
                                targetHeight,
                                rectTopX,
                                rectTopY,
                                rectFarX,
                                rectFarY,
                                centerRotationX,
                                centerRotationY,
                                farRotationX
                            )

                        }
                    }
                }
            }
        }

    }


    abstract fun writeData(cmd: ByteArray)
    abstract fun isConnected(): Boolean
    /**
     * Without a connection it fails at once with DisconnectException and queues nothing. Otherwise
     * the Runnable that encodes and writes the frame is handed to the handler rather than run
     * here. The callback, if given, then gets the matched reply or a TimeoutException.
     */
    private fun sendCmdData(sendData: AiCameraCmd, callback: CompletionCallbackWith<AiCameraCmd>?) {
        if (!isConnected()) {
            callback?.onFailure(DisconnectException())
            return
        }
        asyncRequestHandler.addRequest(
                AsyncRequestHandler.Request(
                        sendData.funCmd.toString(), Runnable {
                    val bs = sendData.toBytes()
                    printLog("发送数据:" + ByteConverter.bytesToHex(bs))
                    writeData(bs)
                }, ResponseMatcher(sendData), 3000, object : AsyncRequestHandler.Callback<AiCameraCmd> {
                    override fun onResponse(
                            request: AsyncRequestHandler.Request<AiCameraCmd>,
                            data: AiCameraCmd
                    ) {
                        printLog("收到 " + sendData.funCmd + " 指令回复:" + data + " " + ByteConverter.bytesToHex(data.payload))
                        callback?.onSuccess(data)
                    }

                    override fun onResponseTimeout(request: AsyncRequestHandler.Request<AiCameraCmd>) {
                        printLog("${sendData.funCmd} 指令回复超时")
                        callback?.onFailure(TimeoutException())
                    }

                }
                )
        )
    }

    /**
     * 设置跟踪目标区域
     */
    fun setTarget(
            videoType: Int,
            x0: Int,
            y0: Int,
            x1: Int,
            y1: Int,
            callback: CompletionCallback?
    ) {
        // Payload layout: byte 0 is the video type, then x0, y0, x1, y1 follow as little-endian
        // 16-bit values. Larger coordinates lose their upper bits; x0 = 1920 (0x0780) is sent as
        // 0x80, 0x07.
        val payload = ByteArray(9)
        payload[0] = (videoType and 0xFF).toByte()
        payload[1] = (x0 and 0xFF).toByte()
        payload[2] = (x0 shr 8 and 0xFF).toByte()
        payload[3] = (y0 and 0xFF).toByte()
        payload[4] = (y0 shr 8 and 0xFF).toByte()
        payload[5] = (x1 and 0xFF).toByte()
        payload[6] = (x1 shr 8 and 0xFF).toByte()
        payload[7] = (y1 and 0xFF).toByte()
        payload[8] = (y1 shr 8 and 0xFF).toByte()
        // funCmd 1, with the payload size as the length field.
        val cmd = AiCameraCmd(seq++ % MAX_SEQ, payload.size, 0x01, payload)

        sendCmdData(cmd, TargetCallback(callback))
    }

    /**
     * Adapts the raw reply to CompletionCallback: success reports null and failure passes the
     * error through; the reply content is not read.
     */
    class TargetCallback(private val callback: CompletionCallback?) :
        CompletionCallbackWith<AiCameraCmd> {
        override fun onSuccess(t: AiCameraCmd?) {
            callback?.onResult(null)
        }

        override fun onFailure(error: SkyException?) {
            callback?.onResult(error)
        }

    }

    /**
     * 停止目标跟踪
     */
    fun stopTracking(callback: CompletionCallback?) {
        // Uses funCmd 2, the same code as the tracking reports. The matcher therefore accepts any
        // incoming funCmd 2 frame but a tracking report (status 1) as this reply.
        val payload = ByteArray(10)
        payload[0] = 0x00
        payload[1] = 0x00
        val cmd = AiCameraCmd(seq++ % MAX_SEQ, payload.size, 0x02, payload)
        sendCmdData(cmd, StopCallback(callback))
    }

    /**
     * Same adapter shape as TargetCallback, used for the stop request.
     */
    class StopCallback(private val callback: CompletionCallback?) :
            CompletionCallbackWith<AiCameraCmd> {
        override fun onSuccess(t: AiCameraCmd?) {
            callback?.onResult(null)
        }

        override fun onFailure(error: SkyException?) {
            callback?.onResult(error)
        }

    }

    /**
     * 获取ISP配置参数
     */
    fun getISPParameter(callBack: CompletionCallbackWith<SKYAIISPParameter>) {
        // Byte 0 = 0 asks for a read. setISPParameter sends the same funCmd 4 with byte 0 = 1, and
        // ResponseMatcher compares only funCmd, so it cannot tell the two replies apart.
        val payload = ByteArray(10)
        payload[0] = 0
        val cmd = AiCameraCmd(seq++ % MAX_SEQ, payload.size, 0x04, payload)
        sendCmdData(cmd, IspParameterCallback(callBack))
    }

    class IspParameterCallback(
            private val callback: CompletionCallbackWith<SKYAIISPParameter>
    ) : CompletionCallbackWith<AiCameraCmd> {
        /**
         * Reads bytes 1 to 7 in the same order setISPParameter writes them, and a flag is true
         * only when its byte is exactly 1. A null reply, a null payload or a payload under 8 bytes
         * throws and is reported as DataAbortException.
         */
        override fun onSuccess(t: AiCameraCmd?) {
            try {
                val parameter = SKYAIISPParameter()
                val payload = t!!.payload
                parameter.enableBLC = (payload!![1] and 0xFF.toByte()).toInt() == 1
                parameter.areaBLC = payload[2].toInt() and 0xFF
                parameter.strengthBLC = payload[3].toInt() and 0xFF
                parameter.enableBMB = (payload[4] and 0xFF.toByte()).toInt() == 1
                parameter.strengthBMB = payload[5].toInt() and 0xFF
                parameter.enableDC = (payload[6] and 0xFF.toByte()).toInt() == 1
                parameter.strengthDC = payload[7].toInt() and 0xFF
                callback.onSuccess(parameter)
            } catch (e: java.lang.Exception) {
                callback.onFailure(DataAbortException())
            }
        }

        override fun onFailure(error: SkyException?) {
            callback.onFailure(error)
        }

    }


    /**
     * 设置ISP参数
     * @param ispParam [SKYAIISPParameter] 参数
     */
    fun setISPParameter(ispParam: SKYAIISPParameter, callback: CompletionCallback?) {
        // The payload is 10 bytes and bytes 8 and 9 stay zero; area and strengths are cut to their
        // low byte, so 256 is sent as 0.
        val payload = ByteArray(10)
        payload[0] = 1
        payload[1] = if (ispParam.enableBLC) 1 else 0
        payload[2] = (ispParam.areaBLC and 0xFF).toByte()
        payload[3] = (ispParam.strengthBLC and 0xFF).toByte()
        payload[4] = if (ispParam.enableBMB) 1 else 0
        payload[5] = (ispParam.strengthBMB and 0xFF).toByte()
        payload[6] = if (ispParam.enableDC) 1 else 0
        payload[7] = (ispParam.strengthDC and 0xFF).toByte()
        val cmd = AiCameraCmd(seq++ % MAX_SEQ, payload.size, 0x04, payload)

        sendCmdData(cmd, IspSetCallback(callback))
    }

    class IspSetCallback(private val callback: CompletionCallback?) :
        CompletionCallbackWith<AiCameraCmd> {
        override fun onSuccess(t: AiCameraCmd?) {
            callback?.onResult(null)
        }

        override fun onFailure(error: SkyException?) {
            callback?.onResult(error)
        }

    }

    /**
     * The sequence number is not compared. A reply matches on equal funCmd, except a funCmd 2
     * tracking report (status 1), or as a funCmd 23 frame whose first payload byte names the sent
     * funCmd.
     */
    class ResponseMatcher(private val sendData: AiCameraCmd) :
        AsyncRequestHandler.Condition<AiCameraCmd> {
        /**
         * && binds tighter than ||, so the test reads: same funCmd and not a status-1 funCmd 2
         * frame, or else a funCmd 23 frame whose byte 0 equals the sent funCmd. For a sent funCmd
         * 4, a funCmd 23 frame with byte 0 = 4 matches; for a sent stop, a funCmd 2 frame with
         * status 3 matches.
         */
        override fun onHandle(data: AiCameraCmd): Boolean {
            return data.funCmd == sendData.funCmd && !(data.funCmd == 2 && data.payload?.getOrNull(0)?.toInt() == 1) || data.funCmd == 23 && data.payload != null && data.payload.get(
                    0
            ).toInt() == sendData.funCmd
        }
    }
}
