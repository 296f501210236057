/*
 * Builds gimbal commands, sends them through a transport that a subclass supplies, and routes the
 * replies back to callers. Motion, mode and calibration commands are strings, either fixed or
 * carrying encoded values, with a one-byte additive checksum appended. They are written at once
 * through writeData, and no reply is awaited. Queries go through sendCmdData, which queues them on
 * asyncRequestHandler. Incoming bytes enter receiveData and pass through FrameParser, and the
 * resulting frames reach that same handler. Outcomes are posted through CallbackDispatcher, and
 * getVersion and getModel each pull one argument out of the reply.
 */
package com.galbedex.rcsdk.internal.payload

import com.galbedex.rcsdk.aicamera.FrameParser
import com.galbedex.rcsdk.async.AsyncRequestHandler
import com.galbedex.rcsdk.async.ByteConverter
import com.galbedex.rcsdk.async.CallbackDispatcher
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.DataAbortException
import com.galbedex.rcsdk.common.error.DisconnectException
import com.galbedex.rcsdk.common.error.ErrorException
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.error.TimeoutException
import com.galbedex.rcsdk.common.payload.AKey
import com.galbedex.rcsdk.common.payload.GimbalAssemblyMode
import com.galbedex.rcsdk.common.payload.GimbalCalibration
import com.galbedex.rcsdk.common.payload.GimbalControlMode
import com.galbedex.rcsdk.common.payload.GimbalFineTuning
import com.galbedex.rcsdk.log.Logger

/**
 * Subclasses supply the transport. isConnected gates only the queued AT queries, while writeData
 * receives every outgoing string.
 */
abstract class GalbedexGimbalControlCore {

    /**
     * When false, printLog skips logging entirely.
     */
    var isDebug = false

    /**
     * sendCmdData queues requests on this handler, and receiveData feeds parsed reply frames into
     * it.
     */
    private val asyncRequestHandler: AsyncRequestHandler<String> = AsyncRequestHandler()

    /**
     * There is one parser per instance, so every chunk passed to receiveData goes through the same
     * FrameParser.
     */
    private val atParseHelper: FrameParser = FrameParser()

    /**
     * These helpers defer the callback through CallbackDispatcher.post instead of calling it
     * inline. A null callback makes the posted block do nothing.
     */
    private fun <T> callOnSuccess(callBack: CompletionCallbackWith<T>?, result: T) {
        CallbackDispatcher.post {
            callBack?.onSuccess(result)
        }
    }

    private fun callOnFailure(callBack: CompletionCallbackWith<*>?, e: SkyException) {
        CallbackDispatcher.post { callBack?.onFailure(e) }
    }

    private fun callOnResult(callback: CompletionCallback?, e: SkyException?) {
        CallbackDispatcher.post { callback?.onResult(e) }
    }

    /**
     * The UTF-8 bytes of cmd are summed as signed values, and toByte keeps the low 8 bits.
     * Example: "AB" sums 65 + 66 = 131, which becomes the byte -125 (0x83) before it is rendered
     * as hex.
     */
    private fun genSendControlCmd(cmd: String): String {
        val bytes = cmd.toByteArray()
        var sum = 0
        for (b in bytes) {
            sum += b.toInt()
        }
        val hex = ByteConverter.byteToHex(sum.toByte())
        return "$cmd$hex"
    }

    /**
     * This is the only path that expects a reply. When disconnected it fails fast with
     * DisconnectException. Otherwise the write is deferred into a Runnable, and the later reply or
     * timeout arrives through the posted callbacks.
     */
    private fun sendCmdData(sendData: String, callBack: CompletionCallbackWith<String>) {
        if (!isConnected()) {
            callOnFailure(
                callBack,
                DisconnectException()
            )
            return
        }

        asyncRequestHandler.addRequest(
            AsyncRequestHandler.Request(
                "0",
                Runnable {
                    printLog("发送数据:$sendData")

                    // AT commands are terminated with CRLF and carry no checksum, unlike the
                    // frames built by genSendControlCmd.
                    writeData("$sendData\r\n")
                },
                ATPrefixFilter(),
                callback = object : AsyncRequestHandler.Callback<String> {
                    override fun onResponse(
                        request: AsyncRequestHandler.Request<String>,
                        data: String
                    ) {
                        printLog("接收指令数据:$data")
                        // Any reply containing AT+OK, in any case, counts as success and is passed
                        // on whole. Every other matched reply becomes an ErrorException whose
                        // message is the reply text.
                        if (data.contains("AT+OK", true)) {
                            callOnSuccess(callBack, data)
                        } else {
                            callOnFailure(
                                callBack,
                                ErrorException(java.lang.Exception(data))
                            )
                        }
                    }

                    override fun onResponseTimeout(request: AsyncRequestHandler.Request<String>) {
                        callOnFailure(callBack, TimeoutException())
                    }
                }
            )
        )
    }

    /**
     * Splits on single spaces and returns the first token containing arg, ignoring case, with arg
     * removed. Returns null if no token matches. Example: "AT+OK -v23" with "-v" gives "23". The
     * test is a substring match, so the token need not start with arg.
     */
    internal fun getResultArgument(result: String, arg: String): String? {
        val args = result.trim().split(" ")

        for (item in args) {
            if (item.contains(arg, true)) {
                return item.replace(arg, "", true).trim()
            }
        }

        return null
    }

    private fun printLog(log: String) {
        if (isDebug) {
            Logger.getDefault().debug(log)
        }
    }

    abstract fun isConnected(): Boolean

    abstract fun writeData(cmd: String)

    // Feeds raw bytes from the gimbal into the AT frame parser and dispatches complete responses
    fun receiveData(data: ByteArray) {
        val frame = atParseHelper.parseFrame(data)
        if (frame != null) {
            // Frame bytes are decoded as UTF-8, which is Kotlin's String(ByteArray) default.
            val frameString = String(frame)
            asyncRequestHandler.onDataArrived(frameString)
        }
    }

    /**
     * Speed is scaled by 10, truncated toward zero and clamped to RcConstants.minByte..maxByte,
     * then sent as one signed byte. Example: 2.57 gives 25.7, which truncates to 25.
     */
    fun controlYaw(speed: Float) {
        val yaw = (speed * 10).toInt().coerceAtMost(RcConstants.maxByte)
            .coerceAtLeast(RcConstants.minByte)
        val yawHex = ByteConverter.byteToHex(yaw.toByte())
        val s = "#TPUG2wGSY$yawHex"
        writeData(genSendControlCmd(s))
    }

    /**
     * Uses the same encoding as controlYaw.
     */
    fun controlPitch(speed: Float) {
        val pitch = (speed * 10).toInt().coerceAtMost(RcConstants.maxByte)
            .coerceAtLeast(RcConstants.minByte)
        val pitchHex = ByteConverter.byteToHex(pitch.toByte())
        val s = "#TPUG2wGSP$pitchHex"
        writeData(genSendControlCmd(s))
    }

    /**
     * Encodes both speeds as controlYaw does, with the yaw byte first and then the pitch byte.
     */
    fun controlYawPitch(yawSpeed: Float, pitchSpeed: Float) {
        val yaw = (yawSpeed * 10).toInt().coerceAtMost(RcConstants.maxByte)
            .coerceAtLeast(RcConstants.minByte)
        val yawHex = ByteConverter.byteToHex(yaw.toByte())
        val pitch = (pitchSpeed * 10).toInt().coerceAtMost(RcConstants.maxByte)
            .coerceAtLeast(RcConstants.minByte)
        val pitchHex = ByteConverter.byteToHex(pitch.toByte())
        val s = "#TPUG4wGSM$yawHex$pitchHex"
        writeData(genSendControlCmd(s))
    }

    /**
     * The angle becomes hundredths of a degree, truncated and clamped to -9000..9000, and is sent
     * as a 16-bit value followed by a fixed "10". Example: 45.5 gives 4550, and 120 gives 12000,
     * which is sent as 9000. NaN converts to 0.
     */
    fun gotoYaw(angle: Float) {
        val value = (angle * 100).toInt()
        val angleHex: String = if (value in -9000..9000) {
            ByteConverter.shortToHex(value.toShort())
        } else if (value > 9000) {
            ByteConverter.shortToHex(9000.toShort())
        } else if (value < -9000) {
            ByteConverter.shortToHex((-9000).toShort())
        } else {
            ByteConverter.shortToHex(0.toShort())
        }
        val s = "#TPUG6wGAY$angleHex" + "10"
        writeData(genSendControlCmd(s))
    }

    /**
     * Uses the same encoding as gotoYaw.
     */
    fun gotoPitch(angle: Float) {
        val value = (angle * 100).toInt()
        val angleHex: String = if (value in -9000..9000) {
            ByteConverter.shortToHex(value.toShort())
        } else if (value > 9000) {
            ByteConverter.shortToHex(9000.toShort())
        } else if (value < -9000) {
            ByteConverter.shortToHex((-9000).toShort())
        } else {
            ByteConverter.shortToHex(0.toShort())
        }
        val s = "#TPUG6wGAP$angleHex" + "10"
        writeData(genSendControlCmd(s))
    }

    /**
     * Uses the same encoding as gotoYaw.
     */
    fun gotoRoll(angle: Float) {
        val value = (angle * 100).toInt()
        val angleHex: String = if (value in -9000..9000) {
            ByteConverter.shortToHex(value.toShort())
        } else if (value > 9000) {
            ByteConverter.shortToHex(9000.toShort())
        } else if (value < -9000) {
            ByteConverter.shortToHex((-9000).toShort())
        } else {
            ByteConverter.shortToHex(0.toShort())
        }
        val s = "#TPUG6wGAR$angleHex" + "10"
        writeData(genSendControlCmd(s))
    }

    /**
     * Each angle is encoded as in gotoYaw. Yaw comes first, and each angle is followed by its own
     * "10".
     */
    fun gotoYawPitch(yawAngle: Float, pitchAngle: Float) {
        val yawValue = (yawAngle * 100).toInt()
        val yawAngleHex: String = if (yawValue in -9000..9000) {
            ByteConverter.shortToHex(yawValue.toShort())
        } else if (yawValue > 9000) {
            ByteConverter.shortToHex(9000.toShort())
        } else if (yawValue < -9000) {
            ByteConverter.shortToHex((-9000).toShort())
        } else {
            ByteConverter.shortToHex(0.toShort())
        }
        val pitchValue = (pitchAngle * 100).toInt()
        val pitchAngleHex: String = if (pitchValue in -9000..9000) {
            ByteConverter.shortToHex(pitchValue.toShort())
        } else if (pitchValue > 9000) {
            ByteConverter.shortToHex(9000.toShort())
        } else if (pitchValue < -9000) {
            ByteConverter.shortToHex((-9000).toShort())
        } else {
            ByteConverter.shortToHex(0.toShort())
        }
        val s = "#TPUGCwGAM$yawAngleHex" + "10" + "$pitchAngleHex" + "10"
        writeData(genSendControlCmd(s))
        // genSendControlCmd is deterministic, so the logged text equals what was written.
        printLog("发送数据:" + genSendControlCmd(s))
    }

    /**
     * Each listed key maps to a fixed frame that is written without awaiting a reply.
     */
    fun akey(key: AKey) {
        var s = ""
        when (key) {
            AKey.MID -> {
                s = "#TPUG2wPTZ05"
            }
            AKey.TOP -> {
                s = "#TPUG2wPTZ01"
            }
            AKey.DOWN -> {
                s = "#TPUG2wPTZ02"
            }
            AKey.LEFT -> {
                s = "#TPUG2wPTZ03"
            }
            AKey.RIGHT -> {
                s = "#TPUG2wPTZ04"
            }
            else -> {}
        }

        writeData(genSendControlCmd(s))
    }

    /**
     * Sends the same query as getVersion. ModelCallback then reduces the reply to its "-h"
     * argument.
     */
    fun getModel(callBack: CompletionCallbackWith<String>) {
        sendCmdData("AT+VER -?", ModelCallback(callBack, this))
    }

    fun setGimbalAssemblyMode(mode: GimbalAssemblyMode) {
        var s = ""
        when (mode) {
            GimbalAssemblyMode.HOISTING -> {
                s = "#TPUG2wPTZ0A"
            }
            GimbalAssemblyMode.INVERSION -> {
                s = "#TPUG2wPTZ0B"
            }
            else -> {}
        }

        writeData(genSendControlCmd(s))
    }

    fun setGimbalControlMode(mode: GimbalControlMode) {
        var s = ""
        when (mode) {
            GimbalControlMode.FOLLOW -> {
                s = "#TPUG2wPTZ06"
            }
            GimbalControlMode.LOCK_HEAD -> {
                s = "#TPUG2wPTZ07"
            }
            GimbalControlMode.FOLLOW_SWITCH -> {
                s = "#TPUG2wPTZ08"
            }
            else -> {}
        }

        writeData(genSendControlCmd(s))
    }

    fun setGimbalCalibration(calibration: GimbalCalibration) {
        var s = ""
        when (calibration) {
            GimbalCalibration.V_CALIBRATION -> {
                s = "#TPUG2wPTZ0D"
            }
            GimbalCalibration.H_CALIBRATION -> {
                s = "#TPUG2wPTZ0C"
            }
            else -> {}
        }

        writeData(genSendControlCmd(s))
    }

    fun setGimbalFineTuning(fineTuning: GimbalFineTuning) {
        var s = ""
        when (fineTuning) {
            GimbalFineTuning.X_ADD -> {
                s = "#TPUG2wPTZ0E"
            }
            GimbalFineTuning.X_SUBTRACT -> {
                s = "#TPUG2wPTZ0F"
            }
            GimbalFineTuning.Y_ADD -> {
                s = "#TPUG2wPTZ10"
            }
            GimbalFineTuning.Y_SUBTRACT -> {
                s = "#TPUG2wPTZ11"
            }
            GimbalFineTuning.Z_ADD -> {
                s = "#TPUG2wPTZ12"
            }
            GimbalFineTuning.Z_SUBTRACT -> {
                s = "#TPUG2wPTZ13"
            }
            GimbalFineTuning.CLEAR -> {
                s = "#TPUG2wPTZ14"
            }
            else -> {}
        }

        writeData(genSendControlCmd(s))
    }

    fun setPushAttitudeEnable(enable: Boolean) {
        if (enable) {
            writeData(genSendControlCmd("#TPUG2wGAA01"))
        } else {
            writeData(genSendControlCmd("#TPUG2wGAA00"))
        }
    }

    /**
     * The "-v" argument is parsed as an integer, divided by 10 and formatted with one decimal in
     * the default locale. Example: "-v23" gives 2.3, reported as "2.3".
     */
    fun getVersion(callBack: CompletionCallbackWith<String>) {
        sendCmdData("AT+VER -?", object : CompletionCallbackWith<String> {
            override fun onSuccess(result: String) {
                // This runs inside the block posted by callOnSuccess, so callBack is still reached
                // through the dispatcher. A missing or non-numeric "-v" makes toInt throw, which
                // ends as DataAbortException.
                try {
                    val version = getResultArgument(result, "-v") ?: ""
                    callBack.onSuccess(String.format("%.1f", version.toInt() / 10f))
                } catch (e: Exception) {
                    callBack.onFailure(DataAbortException())
                }
            }

            override fun onFailure(e: SkyException?) {
                callBack.onFailure(e)
            }
        })
    }
}
