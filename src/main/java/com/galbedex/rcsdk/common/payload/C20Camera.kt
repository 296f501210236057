/*
 * Drives a camera payload through request/response commands over the shared pipeline. Each command
 * builds a frame through asyncSendCmdData, which queues it in one AsyncRequestHandler and later
 * hands the caller's callback the matching reply, a timeout or a disconnect failure. Incoming
 * bytes reach that same handler through onReadData, where a reply is matched to a pending request
 * by the two command bytes at offsets 6 and 7. Most setters check their argument before anything
 * is sent and report InvalidArgumentExecption through the callback instead. Connecting pushes the
 * current time to the camera and starts a background thread that polls the camera state every 15
 * seconds until disconnect.
 */
package com.galbedex.rcsdk.common.payload

import com.galbedex.rcsdk.async.AsyncRequestHandler
import com.galbedex.rcsdk.async.ByteConverter
import com.galbedex.rcsdk.common.PayloadIndexType
import com.galbedex.rcsdk.common.button.ButtonAction
import com.galbedex.rcsdk.common.button.CameraButtonHandler
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.DataAbortException
import com.galbedex.rcsdk.common.error.DisconnectException
import com.galbedex.rcsdk.common.error.InvalidArgumentExecption
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.error.TimeoutException
import com.galbedex.rcsdk.common.pipeline.Pipeline
import com.galbedex.rcsdk.log.Logger
import java.util.Calendar

/**
 * The three constructor arguments go straight to BasePayload, which this class relies on for
 * isConnected, writeData and the connect and disconnect hooks it overrides below.
 */
class C20Camera internal constructor(
    payloadIndexType: PayloadIndexType,
    pipeline: Pipeline,
    connectId: String
) : BasePayload(payloadIndexType, pipeline, connectId) {

    override val payloadType: PayloadType
        get() = PayloadType.C20_CAMERA

    /**
     * Every received chunk is offered to asyncRequestHandler, whose pending requests carry
     * checkResponseData as their condition; without this call no reply could ever complete a
     * request.
     */
    override fun onReadData(data: ByteArray) {
        asyncRequestHandler.onDataArrived(data)
        if (isDebug) {
            Logger.getDefault().debug(ByteConverter.bytesToHex(data))
        }
    }

    /**
     * Encoder resolution.
     */
    fun setResolution(c20Resolution: C20Resolution, callback: CompletionCallback?) {
        // UNKNOWN is rejected locally, so no frame is sent for it. The frame itself carries no
        // payload and uses the same command pair 17/3 as getResolution; the chosen value travels
        // only as an argument to setResolutionCallback.
        if (c20Resolution == C20Resolution.UNKNOWN) {
            callback?.onResult(InvalidArgumentExecption())
            return
        }
        asyncSendCmdData(
            RequestId_GetResolution,
            17,
            3,
            null,
            setResolutionCallback(callback, this, c20Resolution)
        )
    }

    fun getResolution(callback: CompletionCallbackWith<C20Resolution>) {
        asyncSendCmdData(
            RequestId_GetResolution,
            17,
            3,
            null,
            getResolutionCallback(callback, this)
        )
    }

    /**
     * Encoder iframe interval. Range:1-200
     */
    fun setGOP(gop: Int, callback: CompletionCallback?) {
        // Both bounds are inclusive: 1 and 200 are sent, while 0 or 201 go straight to
        // InvalidArgumentExecption. With a null callback, an out-of-range value is dropped
        // silently.
        if (gop >= 1 && gop <= 200) {
            asyncSendCmdData(
                RequestId_GetGOP,
                17,
                3,
                null,
                setGOPCallback(callback, this, gop)
            )
        } else {
            callback?.onResult(InvalidArgumentExecption())
        }
    }

    fun getGOP(callback: CompletionCallbackWith<Int>) {
        asyncSendCmdData(
            RequestId_GetGOP,
            17,
            3,
            null,
            getGOPCallback(callback, this)
        )
    }

    /**
     * Frame rate.Range:1-30
     */
    fun setFrameRate(frameRate: Int, callback: CompletionCallback?) {
        // Same inclusive check as setGOP: 30 is sent and 31 is rejected. The value reaches
        // setFrameRateCallback only as an argument, not in the frame.
        if (frameRate >= 1 && frameRate <= 30) {
            asyncSendCmdData(
                RequestId_GetFrameRate,
                17,
                3,
                null,
                setFrameRateCallback(callback, this, frameRate)
            )
        } else {
            callback?.onResult(InvalidArgumentExecption())
        }
    }

    fun getFrameRate(callback: CompletionCallbackWith<Int>) {
        asyncSendCmdData(
            RequestId_GetFrameRate,
            17,
            3,
            null,
            getFrameRateCallback(callback, this)
        )
    }


    /**
     * Encoder bit rate. Range:200-6000
     */
    fun setBitrate(bitrate: Int, callback: CompletionCallback?) {
        // Bounds are inclusive, so 200 and 6000 are both accepted while 199 is rejected without
        // touching the connection.
        if (bitrate >= 200 && bitrate <= 6000) {
            asyncSendCmdData(
                RequestId_GetBitRate,
                17,
                3,
                null,
                setBitrateCallback(callback, this, bitrate)
            )
        } else {
            callback?.onResult(InvalidArgumentExecption())
        }
    }

    fun getBitrate(callback: CompletionCallbackWith<Int>) {
        asyncSendCmdData(
            RequestId_GetBitRate,
            17,
            3,
            null,
            getBitrateCallback(callback, this)
        )
    }

    /**
     * Encoding format.
     */
    fun setEncodingFormat(encodingFormat: C20EncodingFormat, callback: CompletionCallback?) {
        if (encodingFormat == C20EncodingFormat.UNKNOWN) {
            callback?.onResult(InvalidArgumentExecption())
            return
        }
        asyncSendCmdData(
            RequestId_GetEncodingFormat,
            17,
            3,
            null,
            setEncodingFormatCallback(callback, this, encodingFormat)
        )
    }

    fun getEncodingFormat(callback: CompletionCallbackWith<C20EncodingFormat>) {
        asyncSendCmdData(
            RequestId_GetEncodingFormat,
            17,
            3,
            null,
            getEncodingFormatCallback(callback, this)
        )
    }

    /**
     * Sets the image flip mode.
     */
    fun setFlip(mode: FlipMode, callback: CompletionCallback?) {
        // Flip uses command pair 17/5 with no payload, the same pair as every image-tuning getter
        // and setter below; the mode travels only in setFlipCallback's arguments.
        if (mode == FlipMode.UNKNOWN) {
            callback?.onResult(InvalidArgumentExecption())
            return
        }
        asyncSendCmdData(
            RequestId_GetFlip,
            17,
            5,
            null,
            setFlipCallback(callback, this, mode)
        )
    }

    fun getFlip(callback: CompletionCallbackWith<FlipMode>) {
        asyncSendCmdData(RequestId_GetFlip, 17, 5, null, getFlipCallback(callback, this))
    }

    /**
     * Sets the Day/Night mode.
     */
    fun setDayNightMode(mode: C20DayNightMode, callback: CompletionCallback?) {
        if (mode == C20DayNightMode.UNKNOWN) {
            callback?.onResult(InvalidArgumentExecption())
            return
        }
        // Shares the request id and command pair 17/5 with getFlip, so replies to both are
        // recognised by the same two header bytes.
        asyncSendCmdData(
            RequestId_GetFlip,
            17,
            5,
            null,
            setDayNightModeCallback(callback, this, mode)
        )
    }

    fun getDayNightMode(callback: CompletionCallbackWith<C20DayNightMode>) {
        asyncSendCmdData(
            RequestId_GetFlip,
            17,
            5,
            null,
            getDayNightModeCallback(callback, this)
        )
    }

    /**
     * Set the brightness.Range:1-255
     */
    fun setBrightness(value: Int, callback: CompletionCallback?) {
        // The range 1..255 is inclusive, and the same bounds apply to contrast, saturation,
        // sharpness and exposure below.
        if (value >= 1 && value <= 255) {
            asyncSendCmdData(
                RequestId_GetFlip,
                17,
                5,
                null,
                setBrightnessCallback(callback, this, value)
            )
        } else {
            callback?.onResult(InvalidArgumentExecption())
        }
    }

    fun getBrightness(callback: CompletionCallbackWith<Int>) {
        asyncSendCmdData(RequestId_GetFlip, 17, 5, null, getBrightnessCallback(callback, this))
    }

    /**
     * Set the contrast ratio.Range:1-255
     */
    fun setContrastRatio(value: Int, callback: CompletionCallback?) {
        if (value >= 1 && value <= 255) {
            asyncSendCmdData(
                RequestId_GetFlip,
                17,
                5,
                null,
                setContrastRatioCallback(callback, this, value)
            )
        } else {
            callback?.onResult(InvalidArgumentExecption())
        }
    }

    fun getContrastRatio(callback: CompletionCallbackWith<Int>) {
        asyncSendCmdData(RequestId_GetFlip, 17, 5, null, getContrastRatioCallback(callback, this))
    }

    /**
     * Set the saturation.Range:1-255
     */
    fun setSaturation(value: Int, callback: CompletionCallback?) {
        if (value >= 1 && value <= 255) {
            asyncSendCmdData(
                RequestId_GetFlip,
                17,
                5,
                null,
                setSaturationCallback(callback, this, value)
            )
        } else {
            callback?.onResult(InvalidArgumentExecption())
        }
    }

    fun getSaturation(callback: CompletionCallbackWith<Int>) {
        asyncSendCmdData(RequestId_GetFlip, 17, 5, null, getSaturationCallback(callback, this))
    }

    /**
     * Set the sharpness.Range:1-255
     */
    fun setSharpness(value: Int, callback: CompletionCallback?) {
        if (value >= 1 && value <= 255) {
            asyncSendCmdData(
                RequestId_GetFlip,
                17,
                5,
                null,
                setSharpnessCallback(callback, this, value)
            )
        } else {
            callback?.onResult(InvalidArgumentExecption())
        }
    }

    fun getSharpness(callback: CompletionCallbackWith<Int>) {
        asyncSendCmdData(RequestId_GetFlip, 17, 5, null, getSharpnessCallback(callback, this))
    }

    /**
     * Set the exposure.Range:1-255
     */
    fun setExposure(value: Int, callback: CompletionCallback?) {
        if (value >= 1 && value <= 255) {
            asyncSendCmdData(
                RequestId_GetFlip,
                17,
                5,
                null,
                setExposureCallback(callback, this, value)
            )
        } else {
            callback?.onResult(InvalidArgumentExecption())
        }
    }

    fun getExposure(callback: CompletionCallbackWith<Int>) {
        asyncSendCmdData(RequestId_GetFlip, 17, 5, null, getExposureCallback(callback, this))
    }

    /**
     * Image format.
     */
    fun setImageFormat(value: C20ImageFormat, callback: CompletionCallback?) {
        if (value == C20ImageFormat.UNKNOWN) {
            callback?.onResult(InvalidArgumentExecption())
            return
        }
        asyncSendCmdData(
            RequestId_GetFlip,
            17,
            5,
            null,
            setImageFormatCallback(callback, this, value)
        )
    }

    fun getImageFormat(callback: CompletionCallbackWith<C20ImageFormat>) {
        asyncSendCmdData(
            RequestId_GetFlip,
            17,
            5,
            null,
            getImageFormatCallback(callback, this)
        )
    }

    /**
     * Wide dynamic mode.
     */
    fun setWideDynamicMode(value: C20WideDynamicMode, callback: CompletionCallback?) {
        if (value == C20WideDynamicMode.UNKNOWN) {
            callback?.onResult(InvalidArgumentExecption())
            return
        }
        asyncSendCmdData(
            RequestId_GetFlip,
            17,
            5,
            null,
            setWideDynamicModeCallback(callback, this, value)
        )
    }

    fun getWideDynamicMode(callback: CompletionCallbackWith<C20WideDynamicMode>) {
        asyncSendCmdData(
            RequestId_GetFlip,
            17,
            5,
            null,
            getWideDynamicModeCallback(callback, this)
        )
    }

    /**
     * Wide dynamic range.Range:1-100
     */
    fun setWideDynamicRange(value: Int, callback: CompletionCallback?) {
        // Accepts 1..100 inclusive; how the value is encoded is left to
        // setWideDynamicRangeCallback.
        if (value >= 1 && value <= 100) {
            asyncSendCmdData(
                RequestId_GetFlip,
                17,
                5,
                null,
                setWideDynamicRangeCallback(callback, this, value)
            )
        } else {
            callback?.onResult(InvalidArgumentExecption())
        }
    }

    fun getWideDynamicRange(callback: CompletionCallbackWith<Int>) {
        asyncSendCmdData(RequestId_GetFlip, 17, 5, null, getWideDynamicRangeCallback(callback, this))
    }

    /**
     * Set the camera time.
     */
    fun setTime(time: Long, callback: CompletionCallback?) {

        // Calendar.getInstance() uses the device's default time zone, so the fields below are
        // local wall-clock values for the given epoch milliseconds.
        val c = Calendar.getInstance()
        c.timeInMillis = time
        // The year is sent as a single-byte offset from 1900. Earlier years clamp to 0, and
        // offsets above 255 wrap when converted with toByte.
        var year = c.get(Calendar.YEAR) - 1900
        if (year < 0)
            year = 0
        val data = ByteArray(6)
        // Payload order is seconds, minutes, hour (0-23), day of month, month, then year offset:
        // six bytes in total.
        data[0] = c.get(Calendar.SECOND).toByte()
        data[1] = c.get(Calendar.MINUTE).toByte()
        data[2] = c.get(Calendar.HOUR_OF_DAY).toByte()
        data[3] = c.get(Calendar.DAY_OF_MONTH).toByte()
        // Calendar.MONTH is zero-based, so the first month is sent as 1 and the last as 12.
        data[4] = (c.get(Calendar.MONTH) + 1).toByte()
        data[5] = year.toByte()
        // Unlike the getters, this frame carries a payload. setTimeCallback receives only the
        // caller's callback, not this camera.
        asyncSendCmdData(RequestId_SetTime, 17, 137, data, setTimeCallback(callback))
    }

    /**
     * Uses command pair 51/85, the same request that ReadStateThread repeats on every poll; the
     * raw reply is interpreted by getCameraStateCallback.
     */
    fun getCameraState(callback: CompletionCallbackWith<ByteArray>) {
        asyncSendCmdData(
            RequestId_GetState,
            51,
            85,
            null,
            getCameraStateCallback(callback, this)
        )
    }

    /**
     * Uses request id -1, which lies outside the RequestId_ constants declared below.
     */
    fun getVersion(callback: CompletionCallbackWith<ByteArray>) {
        asyncSendCmdData(-1, 17, 1, null, getVersionCallback(callback, this))
    }

    fun startZoomIn(callback: CompletionCallback?) {
        // Zoom and focus frames share the pair 34/49 and a three-byte payload. The first byte
        // differs per method (0xb, 0xc, 0xd, 0xe in the start methods), and the second byte is 0
        // in every start method.
        val data = ByteArray(3)
        data[0] = 0xb.toByte()
        data[1] = 0.toByte()
        data[2] = 1.toByte()
        asyncSendCmdData(RequestId_StartZoomIn, 34, 49, data, startZoomInCallback(callback))
    }

    /**
     * The only frame here whose second byte is 1; it shares action byte 0xb with startZoomIn.
     */
    fun stopZoomOrFucus(callback: CompletionCallback?) {
        val data = ByteArray(3)
        data[0] = 0xb.toByte()
        data[1] = 1.toByte()
        data[2] = 1.toByte()
        asyncSendCmdData(RequestId_StopZoomIn, 34, 49, data, stopZoomOrFucusCallback(callback))
    }

    fun startZoomOut(callback: CompletionCallback?) {
        val data = ByteArray(3)
        data[0] = 0xc.toByte()
        data[1] = 0.toByte()
        data[2] = 1.toByte()
        asyncSendCmdData(RequestId_StartZoomOut, 34, 49, data, startZoomOutCallback(callback))
    }

    fun startFucusNear(callback: CompletionCallback?) {
        val data = ByteArray(3)
        data[0] = 0xd.toByte()
        data[1] = 0.toByte()
        data[2] = 1.toByte()
        asyncSendCmdData(RequestId_StartFucusNear, 34, 49, data, startFucusNearCallback(callback))
    }

    fun startFucusFar(callback: CompletionCallback?) {
        val data = ByteArray(3)
        data[0] = 0xe.toByte()
        data[1] = 0.toByte()
        data[2] = 1.toByte()
        asyncSendCmdData(RequestId_StartFucusFar, 34, 49, data, startFucusFarCallback(callback))
    }

    fun getZoom(callback: CompletionCallbackWith<Int>) {
        val data = ByteArray(2)
        data[0] = 0.toByte()
        data[1] = 0.toByte()
        // Asks on 34/74 with a two-byte zero payload, and decodes the reply inline instead of
        // through a named callback.
        asyncSendCmdData(0, 34, 74, data, object : CompletionCallbackWith<ByteArray> {
            override fun onSuccess(result: ByteArray?) {
                if (result == null) {
                    callback.onFailure(DataAbortException())
                    return
                }
                // getValidData strips the 10-byte header, so index 9 below is byte 19 of the
                // received frame.
                val data = getValidData(result)
                // A payload shorter than 16 bytes is treated as a broken reply, even though only
                // index 9 is read.
                if (data.size < 16) {
                    callback.onFailure(DataAbortException())
                    return
                }
                // z is a signed Byte, so raw values 128-255 appear negative and fall to the else
                // branch.
                val z = data[9]
                // Each band of three raw values maps to one step, equivalent to (z - 1) / 3 + 1
                // for z in 1..66. For example, z = 10 gives 4 and z = 66 gives 22; zero, negative
                // values and 67 or more give 0.
                val zoomRate = when {
                    1 <= z && z < 4 -> 1
                    4 <= z && z < 7 -> 2
                    7 <= z && z < 10 -> 3
                    10 <= z && z < 13 -> 4
                    13 <= z && z < 16 -> 5
                    16 <= z && z < 19 -> 6
                    19 <= z && z < 22 -> 7
                    22 <= z && z < 25 -> 8
                    25 <= z && z < 28 -> 9
                    28 <= z && z < 31 -> 10
                    31 <= z && z < 34 -> 11
                    34 <= z && z < 37 -> 12
                    37 <= z && z < 40 -> 13
                    40 <= z && z < 43 -> 14
                    43 <= z && z < 46 -> 15
                    46 <= z && z < 49 -> 16
                    49 <= z && z < 52 -> 17
                    52 <= z && z < 55 -> 18
                    55 <= z && z < 58 -> 19
                    58 <= z && z < 61 -> 20
                    61 <= z && z < 64 -> 21
                    64 <= z && z < 67 -> 22
                    else -> 0
                }
                callback.onSuccess(zoomRate)
            }

            // Failures are forwarded unchanged, including TimeoutException and DisconnectException
            // raised by asyncSendCmdData.
            override fun onFailure(e: SkyException?) {
                callback.onFailure(e)
            }
        })
    }

    fun takePicture(callback: CompletionCallback?) {
        // Picture and video frames share 51/129 and a 32-byte payload whose first byte is 0xa.
        // Only the second byte differs (0xc here, 0xb to start recording, 0xa to stop), and the
        // other 30 bytes stay zero.
        val data = ByteArray(32)
        data[0] = 0xa.toByte()
        data[1] = 0xc.toByte()
        asyncSendCmdData(RequestId_TakePicture, 51, 129, data, takePictureCallback(callback, this))
    }

    fun startRecordVideo(callback: CompletionCallback?) {
        val data = ByteArray(32)
        data[0] = 0xa.toByte()
        data[1] = 0xb.toByte()
        asyncSendCmdData(
            RequestId_StartRecordVideo,
            51,
            129,
            data,
            startRecordVideoCallback(callback, this)
        )
    }

    fun stopRecordVideo(callback: CompletionCallback?) {
        val data = ByteArray(32)
        data[0] = 0xa.toByte()
        data[1] = 0xa.toByte()
        asyncSendCmdData(
            RequestId_StopRecordVideo,
            51,
            129,
            data,
            stopRecordVideoCallback(callback, this)
        )
    }

    /**
     * Sends on the same command pair as getOSD (17/16) with no payload; the mode reaches
     * setOSDCallback only as an argument.
     */
    fun setOSD(osdMode: C20OSDMode, callback: CompletionCallback?) {
        asyncSendCmdData(
            RequestId_GetOSD,
            17,
            16,
            null,
            setOSDCallback(callback, this, osdMode)
        )
    }

    fun getOSD(callback: CompletionCallbackWith<C20OSDMode>) {
        asyncSendCmdData(RequestId_GetOSD, 17, 16, null, getOSDCallback(callback, this))
    }

    /**
     * Reads on 17/0x16 with no payload; the raw reply is interpreted in getTTBaudRateCallback.
     */
    fun getTTBaudRate(callback: CompletionCallbackWith<C20SerialPortBaudRate>) {
        asyncSendCmdData(
            RequestId_TransparentTransmission,
            17,
            0x16,
            null,
            getTTBaudRateCallback(callback, this)
        )
    }


    fun setTTBaudRate(baudRate: C20SerialPortBaudRate, callback: CompletionCallback?) {
        if (baudRate == C20SerialPortBaudRate.UNKNOWN) {
            callback?.onResult(InvalidArgumentExecption())
            return
        }
        // Builds a twelve-byte payload in which B115200 puts 9 in byte 1; bytes 6-11 remain zero.
        val data = ByteArray(12)
        data[0] = 1.toByte()
        if (baudRate == C20SerialPortBaudRate.B115200)
            data[1] = 9.toByte()
        data[2] = 0.toByte()
        data[3] = 1.toByte()
        data[4] = 0.toByte()
        data[5] = 8.toByte()
        // The write uses second command byte 0x96 rather than the read's 0x16. Its reply is
        // therefore matched separately, and its merge key becomes "17,150".
        asyncSendCmdData(
            RequestId_TransparentTransmission,
            17,
            0x96,
            data,
            setTTBaudRateCallback(callback)
        )
    }

    /**
     * Sends the two bytes 0x55, 0xaa on 51/82. Any non-null reply counts as success and is
     * reported as onResult(null); a null reply becomes DataAbortException.
     */
    fun reboot(callback: CompletionCallback?) {
        val data = ByteArray(2)
        data[0] = 0x55.toByte()
        data[1] = 0xaa.toByte()
        asyncSendCmdData(
            RequestId_TransparentTransmission,
            51,
            82,
            data,
            object : CompletionCallbackWith<ByteArray> {
                override fun onSuccess(result: ByteArray?) {
                    if (result == null) {
                        callback?.onResult(DataAbortException())
                        return
                    }
                    callback?.onResult(null)
                }

                override fun onFailure(e: SkyException?) {
                    callback?.onResult(e)
                }
            })
    }

    /**
     * Both connection hooks lock this camera, so starting and closing the poll thread cannot
     * interleave.
     */
    @Synchronized
    override fun onConnected() {
        super.onConnected()
        // Pushes the current system time to the camera on every connect; the null callback
        // discards the outcome.
        setTime(System.currentTimeMillis(), null)
        // A thread left from an earlier connection is closed before the new one replaces it, so
        // only the newest thread keeps polling.
        readStateThread?.close()
        readStateThread = ReadStateThread()
        readStateThread?.start()
    }

    @Synchronized
    override fun onDisconnect() {
        super.onDisconnect()
        // close only stops the loop. The reference is cleared so the next onConnected builds a
        // fresh thread, because a Java Thread cannot be started twice.
        readStateThread?.close()
        readStateThread = null
    }


    /**
     * openTTData and closeTTData both use 34/53 with a three-byte payload whose first byte is 0x10
     * or 0x20 respectively. Both queue under RequestId_TransparentTransmission.
     */
    private fun openTTData(callback: CompletionCallback?) {
        val data = ByteArray(3)
        data[0] = 0x10.toByte()
        data[1] = 1.toByte()
        data[2] = 0.toByte()
        asyncSendCmdData(
            RequestId_TransparentTransmission,
            34,
            53,
            data,
            openTTDataCallback(callback)
        )
    }

    private fun closeTTData(callback: CompletionCallback?) {
        val data = ByteArray(3)
        data[0] = 0x20.toByte()
        data[1] = 1.toByte()
        data[2] = 0.toByte()
        asyncSendCmdData(
            RequestId_TransparentTransmission,
            34,
            53,
            data,
            closeTTDataCallback(callback)
        )
    }

    internal fun asyncSendCmdData(
        id: Int,
        cmd1: Int,
        cmd2: Int,
        data: ByteArray?,
        callBack: CompletionCallbackWith<ByteArray>?
    ) {
        // Fails fast with DisconnectException instead of queuing; a caller with a null callback
        // gets no signal at all.
        if (!isConnected()) {
            callBack?.onFailure(DisconnectException())
            return
        }
        // id.toString() becomes the request key, and mergeId joins the two command bytes: "17,5"
        // for every flip and image-tuning call, "34,49" for all zoom and focus moves. The exec
        // lambda is deferred and only sends the frame when the handler invokes it.
        asyncRequestHandler.addRequest(AsyncRequestHandler.Request<ByteArray>(
            id.toString(),
            exec = {
                sendCmdData(cmd1, cmd2, data)
            },
            conditions = object : AsyncRequestHandler.Condition<ByteArray> {
                // A reply belongs to this request only if its bytes 6-7 echo the cmd1/cmd2 that
                // were sent.
                override fun onHandle(data: ByteArray): Boolean {
                    return checkResponseData(cmd1, cmd2, data)
                }
            },
            callback = object : AsyncRequestHandler.Callback<ByteArray> {
                // The whole frame, header included, goes to the callback; consumers such as
                // getZoom strip the header with getValidData.
                override fun onResponse(request: AsyncRequestHandler.Request<ByteArray>, data: ByteArray) {
                    callBack?.onSuccess(data)
                }

                // A timeout is reported once as TimeoutException; nothing here retries the
                // request.
                override fun onResponseTimeout(request: AsyncRequestHandler.Request<ByteArray>) {
                    callBack?.onFailure(TimeoutException())
                }
            },
            mergeId = "$cmd1,$cmd2"))
    }

    // Frame layout: bytes 6-7 hold the command, bytes 8-9 the payload length, the payload starts at byte 10.
    private fun sendCmdData(cmd1: Int, cmd2: Int, data: ByteArray?) {
        // A null payload gives a bare 10-byte frame with length 0. For example, setTime's 6-byte
        // payload gives a 16-byte frame with bytes 8-9 set to 0x00, 0x06.
        val dataLen = data?.size ?: 0
        val commandBuffer = ByteArray(10 + dataLen)
        commandBuffer[6] = (cmd1 and 0xFF).toByte()
        commandBuffer[7] = (cmd2 and 0xFF).toByte()
        // The length is written high byte first; lengths above 65535 lose their upper bits to the
        // 0xFF mask.
        commandBuffer[8] = (dataLen shr 8 and 0xFF).toByte()
        commandBuffer[9] = (dataLen and 0xFF).toByte()
        if (dataLen > 0) {
            System.arraycopy(data!!, 0, commandBuffer, 10, dataLen)
        }
        if(isDebug){
            Logger.getDefault().debug("发送指令："+ByteConverter.bytesToHex(commandBuffer))
        }
        // The frame is written once through writeData. Waiting for the reply is left to
        // asyncRequestHandler and the condition set in asyncSendCmdData.
        writeData(commandBuffer)
    }

    private fun checkResponseData(cmd1: Int, cmd2: Int, data: ByteArray): Boolean {
        // Frames shorter than the 10-byte header cannot hold the command bytes, so they never
        // match.
        if (data.size < 10) {
            return false
        }
        // Masking undoes Kotlin's signed bytes. setTime's cmd2 of 137 is stored as -119, and "and
        // 0xFF" turns it back into 137 for the comparison.
        return (data[6].toInt() and 0xFF) == cmd1 && (data[7].toInt() and 0xFF) == cmd2
    }

    internal fun getValidData(data: ByteArray): ByteArray {
        // Input shorter than a header yields an empty array instead of an exception. A 26-byte
        // frame yields 16 bytes, exactly the minimum getZoom accepts.
        if (data.size < 10) return ByteArray(0)
        val arr = ByteArray(data.size - 10)
        System.arraycopy(data, 10, arr, 0, data.size - 10)
        return arr
    }

    /**
     * Maps the button layer's picture and recording events onto this camera's commands, passing
     * the callbacks straight through.
     */
    private val cameraButtonHandler = object : CameraButtonHandler() {
        override fun onTakePicture(callBack: CompletionCallback?) {
            takePicture(callBack)
        }

        override fun onStartRecordVideo(callBack: CompletionCallback?) {
            startRecordVideo(callBack)
        }

        override fun onStopRecordVideo(callBack: CompletionCallback?) {
            stopRecordVideo(callBack)
        }

        override fun onRecordVideo(callBack: CompletionCallback?) {
        }

    }

    /**
     * The base class handles the button change first, then the camera handler gets the same
     * arguments.
     */
    override fun onHandleButton(action: ButtonAction, oldValue: Int, newValue: Int, buttonValues: IntArray, callback: CompletionCallback) {
        super.onHandleButton(action, oldValue, newValue, buttonValues, callback)
        cameraButtonHandler.onHandleButton(action, oldValue, newValue, buttonValues, callback)
    }

    /**
     * When true, every sent frame and every received chunk is logged as hex.
     */
    var isDebug: Boolean=false
    /**
     * A single queue shared by every command and by onReadData, so all replies are matched against
     * the same set of pending requests.
     */
    private val asyncRequestHandler = AsyncRequestHandler<ByteArray>()
    /**
     * Request ids are only turned into string keys by asyncSendCmdData. Several commands share one
     * id; RequestId_GetFlip serves flip, day/night and all image-tuning calls.
     */
    private var RequestId_GetState: Int = 0
    internal val RequestId_SetFlip: Int = 1
    private val RequestId_GetFlip: Int = 2
    private val RequestId_SetTime: Int = 3
    internal val RequestId_SetResolution: Int = 4
    private val RequestId_GetResolution: Int = 5
    internal val RequestId_SetBitRate: Int = 6
    private val RequestId_GetBitRate: Int = 7
    internal val RequestId_SetFrameRate: Int = 8
    private val RequestId_GetFrameRate: Int = 9
    internal val RequestId_SetEncodingFormat: Int = 10
    private val RequestId_GetEncodingFormat: Int = 11
    private val RequestId_StartZoomIn: Int = 12
    private val RequestId_StopZoomIn: Int = 13
    private val RequestId_StartZoomOut: Int = 14
    private val RequestId_StopZoomOut: Int = 15
    private val RequestId_StartFucusNear: Int = 16
    private val RequestId_StopFucusNear: Int = 17
    private val RequestId_StartFucusFar: Int = 18
    private val RequestId_StopFucusFar: Int = 19
    private val RequestId_TakePicture: Int = 20
    private val RequestId_StartRecordVideo: Int = 21
    private val RequestId_StopRecordVideo: Int = 22
    private val RequestId_TransparentTransmission: Int = 23

    internal val RequestId_SetGOP: Int = 24
    private val RequestId_GetGOP: Int = 25
    internal val RequestId_SetOSD: Int = 26
    private val RequestId_GetOSD: Int = 27

    /**
     * Set and cleared only inside the synchronized onConnected and onDisconnect; it is null while
     * disconnected.
     */
    private var readStateThread: ReadStateThread? = null

    /**
     * Repeats a state request in a loop until close is called, waiting 15 seconds after queuing
     * each request.
     */
    inner class ReadStateThread : Thread() {
        private var isRun = false
        override fun run() {
            super.run()
            // isRun becomes true only in start, so a thread that was constructed but never started
            // would not loop.
            while (isRun) {
                try {
                    getCameraState(readStateRunCallback())
                    // Waits 15 000 ms between polls. Exceptions, including the
                    // InterruptedException caused by close's interrupt, are swallowed, and the
                    // loop then re-checks isRun.
                    sleep(15 * 1000)
                } catch (e: Exception) {
                }
            }
        }

        @Synchronized
        override fun start() {
            // The flag is set before super.start so the loop condition in run is already true on
            // its first check.
            isRun = true
            super.start()
        }

        @Synchronized
        fun close() {
            isRun = false
            try {
                // Interrupting wakes the thread from its 15-second sleep, so it ends promptly
                // instead of after the rest of the interval.
                interrupt()
            } catch (e: Exception) {
            }
        }

    }

}
