/*
 * Controls a camera over a line-based text command protocol. Each public operation checks its
 * arguments, builds an "AT+" command string and hands it to sendCmdData, which queues it on the
 * single shared asyncRequestHandler. A subclass supplies the transport through isConnected and
 * writeData, and must pass every received line to receiveData so the handler can match it to the
 * queued request. Video getters all send the same "AT+VIDEO -?" query and pick one flag out of the
 * reply with getResultArgument. Setters wrap the caller's CompletionCallback so that success
 * becomes onResult(null) and any failure becomes onResult(e).
 */
package com.galbedex.rcsdk.aicamera

import android.text.TextUtils
import android.util.Patterns
import com.galbedex.rcsdk.async.AsyncRequestHandler
import com.galbedex.rcsdk.async.CallbackDispatcher
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.DisconnectException
import com.galbedex.rcsdk.common.error.ErrorException
import com.galbedex.rcsdk.common.error.InvalidArgumentExecption
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.error.TimeoutException
import com.galbedex.rcsdk.common.payload.FlipMode
import com.galbedex.rcsdk.log.Logger
import java.text.SimpleDateFormat

/**
 * 相机控制器
 */
abstract class CameraController {

    /**
     * Every command from this controller goes through this one handler, and each request is
     * created with the same id "0".
     */
    private val asyncRequestHandler = AsyncRequestHandler<String>()

    /**
     * Posts the call through CallbackDispatcher instead of invoking it inline. A null callback
     * makes the posted block do nothing.
     */
    private fun <T> callOnSuccess(
        callBack: CompletionCallbackWith<T>?, value: T
    ) = CallbackDispatcher.post {
        callBack?.onSuccess(value)
    }

    private fun callOnFailure(
        callBack: CompletionCallbackWith<*>?, e: SkyException
    ) = CallbackDispatcher.post {
        callBack?.onFailure(e)
    }

    /**
     * Used by the setters to report argument-validation failures, which are detected before
     * anything is sent.
     */
    private fun callOnResult(
        callback: CompletionCallback?, e: SkyException?
    ) = CallbackDispatcher.post {
        callback?.onResult(e)
    }

    /**
     * Common send path for every operation. A reply counts as a failure when it contains
     * "AT+ERROR" or "AT+NO", and a reply with no answer becomes a TimeoutException. Any other
     * reply is passed to callback.onSuccess unchanged for the caller to parse.
     */
    private fun sendCmdData(
        sendData: String, callback: CompletionCallbackWith<String>?
    ) {
        // When disconnected, the failure goes straight to the callback on the calling thread
        // before returning, and writeData is never called.
        if (!isConnected()) {
            callback?.onFailure(DisconnectException())
            return
        }

        // exec runs when the handler issues the request, logging the command and writing it with
        // "\r\n" appended as the line terminator.
        asyncRequestHandler.addRequest(
            AsyncRequestHandler.Request(id = "0",
                exec = {
                    printLog("发送数据:$sendData")
                    writeData("$sendData\r\n")
                },
                conditions = object : AsyncRequestHandler.Condition<String> {
                    // Any incoming text containing "AT+", in any letter case, is taken as the
                    // reply. The check does not look at which command the text answers.
                    override fun onHandle(data: String): Boolean {
                        return data.contains("AT+", ignoreCase = true)
                    }
                },
                callback = object : AsyncRequestHandler.Callback<String> {
                    override fun onResponse(request: AsyncRequestHandler.Request<String>, data: String) {
                        // Error markers are matched case-insensitively anywhere in the reply;
                        // otherwise the whole reply string is delivered as the success value.
                        if (data.contains("AT+ERROR", ignoreCase = true) || data.contains(
                                "AT+NO", ignoreCase = true
                            )
                        ) {
                            callOnFailure(callback, ErrorException(Exception(data)))
                        } else {
                            callOnSuccess(callback, data)
                        }
                    }

                    // How long to wait before this fires is decided by AsyncRequestHandler, not
                    // here.
                    override fun onResponseTimeout(request: AsyncRequestHandler.Request<String>) {
                        callOnFailure(callback, TimeoutException())
                    }
                }))
    }

    /**
     * Finds the first space-separated token containing arg (ignoring case) and returns that token
     * with arg removed. Example: result "AT+VIDEO -m1 -p3 -f25" with arg "-p" skips "AT+VIDEO" and
     * "-m1", matches "-p3" and returns "3". Returns null when no token contains arg.
     */
    internal fun getResultArgument(
        result: String, arg: String
    ): String? {
        // Splits on single spaces only, so consecutive spaces produce empty tokens; these never
        // match a non-empty arg.
        val args = result.trim().split(" ")
        for (part in args) {
            if (part.contains(arg, ignoreCase = true)) {
                // Removes every occurrence of arg from the token, ignoring case, so "-F25" with
                // arg "-f" also yields "25".
                return part.replace(arg, "", ignoreCase = true).trim()
            }
        }
        return null
    }

    /**
     * Checked before each command is queued.
     */
    abstract fun isConnected(): Boolean
    /**
     * When false, printLog discards all send and receive logging.
     */
    var isDebug: Boolean = false
    private fun printLog(
        log: String
    ) {
        if (isDebug) {
            Logger.getDefault().debug(log)
        }
    }

    /**
     * Receives the full command line, already terminated with "\r\n".
     */
    abstract fun writeData(cmd: String)
    /**
     * The subclass must call this for each reply it reads. Without it no request ever completes
     * and every command ends in a timeout.
     */
    fun receiveData(data: String) {
        printLog("接收数据:$data")
        asyncRequestHandler.onDataArrived(data)
    }

    /**
     * 设置视频压缩格式
     *
     * @param encodingFormat
     * @param callback
     */
    fun setEncodingFormat(
        encodingFormat: EncodingFormat, callback: CompletionCallback?
    ) {
        // UNKNOWN is rejected before sending. H264 maps to "-m0" and H265 to "-m1", the same
        // mapping getEncodingFormat reads back.
        when (encodingFormat) {
            EncodingFormat.UNKNOWN -> {
                callOnResult(callback, InvalidArgumentExecption())
                return
            }

            EncodingFormat.H264 -> {
                sendCmdData("AT+VIDEO -m0", object : CompletionCallbackWith<String> {
                    // The reply text is discarded; only success or failure reaches the caller.
                    override fun onSuccess(result: String?) = callback?.onResult(null) ?: Unit
                    override fun onFailure(e: SkyException?) = callback?.onResult(e) ?: Unit
                })
            }

            EncodingFormat.H265 -> {
                sendCmdData("AT+VIDEO -m1", object : CompletionCallbackWith<String> {
                    override fun onSuccess(result: String?) = callback?.onResult(null) ?: Unit
                    override fun onFailure(e: SkyException?) = callback?.onResult(e) ?: Unit
                })
            }

        }
    }

    /**
     * 获取视频压缩格式
     *
     * @param callback
     */
    fun getEncodingFormat(
        callback: CompletionCallbackWith<EncodingFormat>
    ) {
        // Queries the whole video state; only the "-m" flag is used here.
        sendCmdData("AT+VIDEO -?", object : CompletionCallbackWith<String> {
            override fun onSuccess(result: String?) {
                // A null reply returns without ever invoking callback.
                result ?: return
                try {
                    // A missing flag throws at !! and a non-numeric value throws at toInt; both
                    // are caught and reported as SkyException code 502. An unrecognised number
                    // such as "-m7" is not an error and yields UNKNOWN.
                    val encodingValue = getResultArgument(result, "-m")!!.toInt()
                    val encodingFormat = when (encodingValue) {
                        0 -> EncodingFormat.H264
                        1 -> EncodingFormat.H265
                        else -> EncodingFormat.UNKNOWN
                    }
                    callback.onSuccess(encodingFormat)
                } catch (e: Exception) {
                    callback.onFailure(SkyException(502, e))
                }
            }

            override fun onFailure(e: SkyException?) {
                callback.onFailure(e)
            }
        })
    }

    /**
     * 设置视频分辨率
     *
     * @param t31Resolution
     */
    fun setResolution(
        t31Resolution: Resolution2, callback: CompletionCallback?
    ) {
        // UNKNOWN is rejected. The three sizes map to "-p1", "-p2" and "-p3", matching
        // getResolution.
        when (t31Resolution) {
            Resolution2.UNKNOWN -> {
                callOnResult(callback, InvalidArgumentExecption())
                return
            }

            Resolution2.VIDEO_320x180 -> {
                sendCmdData("AT+VIDEO -p1", object : CompletionCallbackWith<String> {
                    override fun onSuccess(result: String?) = callback?.onResult(null) ?: Unit
                    override fun onFailure(e: SkyException?) = callback?.onResult(e) ?: Unit
                })
            }

            Resolution2.VIDEO_640x360 -> {
                sendCmdData("AT+VIDEO -p2", object : CompletionCallbackWith<String> {
                    override fun onSuccess(result: String?) = callback?.onResult(null) ?: Unit
                    override fun onFailure(e: SkyException?) = callback?.onResult(e) ?: Unit
                })
            }

            Resolution2.VIDEO_1280x720 -> {
                sendCmdData("AT+VIDEO -p3", object : CompletionCallbackWith<String> {
                    override fun onSuccess(result: String?) = callback?.onResult(null) ?: Unit
                    override fun onFailure(e: SkyException?) = callback?.onResult(e) ?: Unit
                })
            }

        }
    }

    /**
     * 获取视频分辨率
     *
     * @param callback
     */
    fun getResolution(
        callback: CompletionCallbackWith<Resolution2>
    ) {
        sendCmdData("AT+VIDEO -?", object : CompletionCallbackWith<String> {
            override fun onSuccess(result: String?) {
                result ?: return
                try {
                    // Example: a reply containing "-p2" gives 2, which maps to VIDEO_640x360; any
                    // value other than 1 to 3 gives UNKNOWN.
                    val resolutionValue = getResultArgument(result, "-p")!!.toInt()
                    val resolution = when (resolutionValue) {
                        1 -> Resolution2.VIDEO_320x180
                        2 -> Resolution2.VIDEO_640x360
                        3 -> Resolution2.VIDEO_1280x720
                        else -> Resolution2.UNKNOWN
                    }
                    callback.onSuccess(resolution)
                } catch (e: Exception) {
                    callback.onFailure(SkyException(502, e))
                }
            }

            override fun onFailure(e: SkyException?) {
                callback.onFailure(e)
            }
        })
    }

    /**
     * 设置视频帧率
     *
     * @param frameRate 范围[1,25]
     */
    fun setFrameRate(
        frameRate: Int, callback: CompletionCallback?
    ) {
        // Bounds are inclusive: 1 and 25 are sent, 0 and 26 are rejected. Example: 15 sends
        // "AT+VIDEO -f15".
        if (frameRate < 1 || frameRate > 25) {
            callOnResult(callback, InvalidArgumentExecption())
        } else {
            sendCmdData("AT+VIDEO -f$frameRate", object : CompletionCallbackWith<String> {
                override fun onSuccess(result: String?) = callback?.onResult(null) ?: Unit
                override fun onFailure(e: SkyException?) = callback?.onResult(e) ?: Unit
            })
        }
    }

    /**
     * 获取视频帧率
     *
     * @param callback
     */
    fun getFrameRate(
        callback: CompletionCallbackWith<Int>
    ) {
        sendCmdData("AT+VIDEO -?", object : CompletionCallbackWith<String> {
            override fun onSuccess(result: String?) {
                result ?: return
                try {
                    // The value is returned as reported, with none of the 1 to 25 range checks the
                    // setter applies.
                    val frameRate = getResultArgument(result, "-f")!!.toInt()
                    callback.onSuccess(frameRate)
                } catch (e: Exception) {
                    callback.onFailure(SkyException(502, e))
                }
            }

            override fun onFailure(e: SkyException?) {
                callback.onFailure(e)
            }
        })
    }

    /**
     * 设置视频码率
     *
     * @param bitrate 范围[100,9999]
     */
    fun setBitrate(
        bitrate: Int, callback: CompletionCallback?
    ) {
        // Inclusive range, so 100 and 9999 are accepted. Example: 2048 sends "AT+VIDEO -b2048".
        if (bitrate < 100 || bitrate > 9999) {
            callOnResult(callback, InvalidArgumentExecption())
        } else {
            sendCmdData("AT+VIDEO -b$bitrate", object : CompletionCallbackWith<String> {
                override fun onSuccess(result: String?) = callback?.onResult(null) ?: Unit
                override fun onFailure(e: SkyException?) = callback?.onResult(e) ?: Unit
            })
        }
    }

    /**
     * 获取视频码率
     *
     * @param callback
     */
    fun getBitrate(
        callback: CompletionCallbackWith<Int>
    ) {
        sendCmdData("AT+VIDEO -?", object : CompletionCallbackWith<String> {
            override fun onSuccess(result: String?) {
                result ?: return
                try {
                    // The number is returned as reported, with no range check.
                    val bitrate = getResultArgument(result, "-b")!!.toInt()
                    callback.onSuccess(bitrate)
                } catch (e: Exception) {
                    callback.onFailure(SkyException(502, e))
                }
            }

            override fun onFailure(e: SkyException?) {
                callback.onFailure(e)
            }
        })
    }

    /**
     * 设置GOP
     *
     * @param gop 范围[1,30]
     */
    fun setGOP(gop: Int, callback: CompletionCallback?) {
        // Inclusive range [1,30]. Example: 10 sends "AT+VIDEO -g10".
        if (gop < 1 || gop > 30) {
            callOnResult(callback, InvalidArgumentExecption())
        } else {
            sendCmdData("AT+VIDEO -g$gop", object : CompletionCallbackWith<String> {
                override fun onSuccess(result: String?) = callback?.onResult(null) ?: Unit
                override fun onFailure(e: SkyException?) = callback?.onResult(e) ?: Unit
            })
        }
    }

    /**
     * 获取GOP
     *
     * @param callback
     */
    fun getGOP(
        callback: CompletionCallbackWith<Int>
    ) {
        sendCmdData("AT+VIDEO -?", object : CompletionCallbackWith<String> {
            override fun onSuccess(result: String?) {
                result ?: return
                try {
                    // Parsed the same way as the other numeric flags; a missing or non-numeric
                    // "-g" gives code 502.
                    val gop = getResultArgument(result, "-g")!!.toInt()
                    callback.onSuccess(gop)
                } catch (e: Exception) {
                    callback.onFailure(SkyException(502, e))
                }
            }

            override fun onFailure(e: SkyException?) {
                callback.onFailure(e)
            }
        })
    }

    /**
     * 设置翻转
     *
     * @param mode 翻转
     */
    fun setFlip(
        mode: FlipMode, callback: CompletionCallback?
    ) {
        // x carries the horizontal bit and y the vertical bit; UNKNOWN returns before they are
        // used.
        var x = 0
        var y = 0

        when (mode) {
            FlipMode.UNKNOWN -> {
                callOnResult(callback, InvalidArgumentExecption())
                return
            }

            FlipMode.None -> {
                x = 0
                y = 0
            }

            FlipMode.Horizontal -> {
                x = 1
                y = 0
            }

            FlipMode.Vertical -> {
                x = 0
                y = 1
            }

            FlipMode.Horizontal_And_Vertical -> {
                x = 1
                y = 1
            }

        }
        // Both bits are always sent together. Example: Vertical sends "AT+VIDEO -x0 -y1".
        sendCmdData("AT+VIDEO -x$x -y$y", object : CompletionCallbackWith<String> {
            override fun onSuccess(result: String?) = callback?.onResult(null) ?: Unit
            override fun onFailure(e: SkyException?) = callback?.onResult(e) ?: Unit
        })
    }

    /**
     * 获取翻转
     *
     */
    fun getFlip(callback: CompletionCallbackWith<FlipMode>) {
        sendCmdData("AT+VIDEO -?", object : CompletionCallbackWith<String> {
            override fun onSuccess(result: String?) {
                result ?: return
                try {
                    // Both flags must be present, or the call fails with code 502.
                    val x = getResultArgument(result, "-x")!!.toInt()
                    val y = getResultArgument(result, "-y")!!.toInt()

                    // Only the value 1 counts as set. Example: x=1, y=0 gives Horizontal; x=2, y=2
                    // gives None.
                    val flip = if (x == 1 && y == 1) {
                        FlipMode.Horizontal_And_Vertical
                    } else if (x == 1) {
                        FlipMode.Horizontal
                    } else if (y == 1) {
                        FlipMode.Vertical
                    } else {
                        FlipMode.None
                    }
                    callback.onSuccess(flip)
                } catch (e: Exception) {
                    callback.onFailure(SkyException(502, e))
                }
            }

            override fun onFailure(e: SkyException?) {
                callback.onFailure(e)
            }
        })
    }

    /**
     * 设置视频配置
     *
     * @param videoConfig
     */
    fun setVideoConfig(
        videoConfig: T31CoreVideoConfig, callback: CompletionCallback?
    ) {
        // Fields are checked in this order, and the first invalid one is named in the exception.
        // The ranges match those of the individual setters.
        if (videoConfig.encodingFormat == EncodingFormat.UNKNOWN) {
            callOnResult(callback, InvalidArgumentExecption("encodingFormat"))
            return
        }

        if (videoConfig.resolution == Resolution2.UNKNOWN) {
            callOnResult(callback, InvalidArgumentExecption("resolution"))
            return
        }

        if (videoConfig.frameRate < 1 || videoConfig.frameRate > 25) {
            callOnResult(callback, InvalidArgumentExecption("frameRate"))
            return
        }

        if (videoConfig.bitrate < 100 || videoConfig.bitrate > 9999) {
            callOnResult(callback, InvalidArgumentExecption("bitrate"))
            return
        }

        if (videoConfig.gop < 1 || videoConfig.gop > 30) {
            callOnResult(callback, InvalidArgumentExecption("gop"))
            return
        }


        if (videoConfig.flip == FlipMode.UNKNOWN) {
            callOnResult(callback, InvalidArgumentExecption("flip"))
            return
        }


        // These defaults stand only where a when below has no matching branch. Because UNKNOWN
        // values were rejected above, only encoding relies on its default, keeping 0 for H264.
        var encoding = 0
        var resolution = 1
        var xFlip = 0
        var yFlip = 0

        when (videoConfig.resolution) {
            Resolution2.VIDEO_320x180 -> resolution = 1
            Resolution2.VIDEO_640x360 -> resolution = 2
            Resolution2.VIDEO_1280x720 -> resolution = 3
            else -> {}
        }

        when (videoConfig.encodingFormat) {
            EncodingFormat.H265 -> encoding = 1
            else -> {}
        }

        when (videoConfig.flip) {
            FlipMode.None -> {
                xFlip = 0
                yFlip = 0
            }

            FlipMode.Horizontal -> {
                xFlip = 1
                yFlip = 0
            }

            FlipMode.Vertical -> {
                xFlip = 0
                yFlip = 1
            }

            FlipMode.Horizontal_And_Vertical -> {
                xFlip = 1
                yFlip = 1
            }

            else -> {}
        }

        // Sets every video parameter in one command. Example: H265, 1280x720, 25 fps, Horizontal,
        // bitrate 4000, gop 25 sends "AT+VIDEO -m1 -p3 -f25 -x1 -y0 -b4000 -g25".
        sendCmdData(
            "AT+VIDEO " + "-m" + encoding + " -p" + resolution + " -f" + videoConfig.frameRate + " -x" + xFlip + " -y" + yFlip + " -b" + videoConfig.bitrate + " -g" + videoConfig.gop,
            object : CompletionCallbackWith<String> {
                override fun onSuccess(result: String?) = callback?.onResult(null) ?: Unit
                override fun onFailure(e: SkyException?) = callback?.onResult(e) ?: Unit
            })
    }

    /**
     * 获取视频配置
     *
     *
     */
    fun getVideoConfig(
        callback: CompletionCallbackWith<T31CoreVideoConfig>
    ) {
        // Rebuilds the whole config from one reply. Any one missing or non-numeric flag among the
        // seven fails the entire call with code 502.
        sendCmdData("AT+VIDEO -?", object : CompletionCallbackWith<String> {
            override fun onSuccess(result: String?) {
                result ?: return
                try {
                    val encodingValue = getResultArgument(result, "-m")!!.toInt()
                    val encodingFormat = when (encodingValue) {
                        0 -> EncodingFormat.H264
                        1 -> EncodingFormat.H265
                        else -> EncodingFormat.UNKNOWN
                    }

                    val resolutionValue = getResultArgument(result, "-p")!!.toInt()
                    val resolution = when (resolutionValue) {
                        1 -> Resolution2.VIDEO_320x180
                        2 -> Resolution2.VIDEO_640x360
                        3 -> Resolution2.VIDEO_1280x720
                        else -> Resolution2.UNKNOWN
                    }

                    val x = getResultArgument(result, "-x")!!.toInt()
                    val y = getResultArgument(result, "-y")!!.toInt()

                    val flip = if (x == 1 && y == 1) {
                        FlipMode.Horizontal_And_Vertical
                    } else if (x == 1) {
                        FlipMode.Horizontal
                    } else if (y == 1) {
                        FlipMode.Vertical
                    } else {
                        FlipMode.None
                    }

                    val frameRate = getResultArgument(result, "-f")!!.toInt()
                    val bitrate = getResultArgument(result, "-b")!!.toInt()
                    val gop = getResultArgument(result, "-g")!!.toInt()

                    // The constructor takes resolution first, then encodingFormat, frameRate,
                    // bitrate, gop and flip, which differs from the order of the command flags.
                    callback.onSuccess(
                        T31CoreVideoConfig(
                            resolution, encodingFormat, frameRate, bitrate, gop, flip
                        )
                    )
                } catch (e: Exception) {
                    callback.onFailure(SkyException(502, e))
                }
            }

            override fun onFailure(e: SkyException?) {
                callback.onFailure(e)
            }
        })
    }

    /**
     * 设置补光灯
     *
     * @param enable 是否打开补光灯
     */
    fun setLED(
        enable: Boolean, callback: CompletionCallback?
    ) {
        // On is sent as "-e1" and off as "-e0".
        val value = if (enable) 1 else 0
        sendCmdData("AT+LED -e$value", object : CompletionCallbackWith<String> {
            override fun onSuccess(result: String?) = callback?.onResult(null) ?: Unit
            override fun onFailure(e: SkyException?) = callback?.onResult(e) ?: Unit
        })
    }

    /**
     * 获取补光灯
     *
     * @param callback
     */
    fun getLED(
        callback: CompletionCallbackWith<Boolean>
    ) {
        sendCmdData("AT+LED -?", object : CompletionCallbackWith<String> {
            override fun onSuccess(result: String?) {
                result ?: return
                try {
                    // Only the value 1 reads as on; any other number reads as off.
                    val enable = getResultArgument(result, "-e")!!.toInt()
                    callback.onSuccess(enable == 1)
                } catch (e: Exception) {
                    callback.onFailure(SkyException(502, e))
                }
            }

            override fun onFailure(e: SkyException?) {
                callback.onFailure(e)
            }
        })
    }

    /**
     * 拍照
     *
     */
    fun takePicture(callback: CompletionCallback?) {
        // Photo, start recording and stop recording all use "AT+AZ", differing only in the "-p"
        // value (2, 0 and 1). This "-p" is unrelated to the resolution flag of "AT+VIDEO".
        sendCmdData("AT+AZ -p2", object : CompletionCallbackWith<String> {
            override fun onSuccess(result: String?) = callback?.onResult(null) ?: Unit
            override fun onFailure(e: SkyException?) = callback?.onResult(e) ?: Unit
        })
    }

    /**
     * 开始视频
     *
     */
    fun startRecordVideo(callback: CompletionCallback?) {
        sendCmdData("AT+AZ -p0", object : CompletionCallbackWith<String> {
            override fun onSuccess(result: String?) = callback?.onResult(null) ?: Unit
            override fun onFailure(e: SkyException?) = callback?.onResult(e) ?: Unit
        })
    }

    /**
     * 停止视频
     *
     */
    fun stopRecordVideo(callback: CompletionCallback?) {
        sendCmdData("AT+AZ -p1", object : CompletionCallbackWith<String> {
            override fun onSuccess(result: String?) = callback?.onResult(null) ?: Unit
            override fun onFailure(e: SkyException?) = callback?.onResult(e) ?: Unit
        })
    }

    /**
     * 时间校准
     *
     */
    fun setTime(time: Long, callback: CompletionCallback?) {
        // time is treated as epoch milliseconds and formatted in the default time zone and locale.
        // A new formatter is made on each call.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val dateTime = format.format(time)
        // The formatted value contains a space between the date and time parts, so the text after
        // "-s" spans two space-separated tokens.
        sendCmdData("AT+DATE -s$dateTime", object : CompletionCallbackWith<String> {
            override fun onSuccess(result: String?) = callback?.onResult(null) ?: Unit
            override fun onFailure(e: SkyException?) = callback?.onResult(e) ?: Unit
        })
    }

    /**
     * 获取版本号
     *
     */
    fun getVersion(
        callback: CompletionCallbackWith<String>
    ) {
        sendCmdData("AT+INFO", object : CompletionCallbackWith<String> {
            override fun onSuccess(result: String?) {
                result ?: return
                try {
                    // "V" is matched case-insensitively, so the first token containing a V or v is
                    // used and every V or v is stripped from it. Example: a token "V1.2.3" gives
                    // "1.2.3". When no token matches, onSuccess receives null rather than a
                    // failure.
                    val version = getResultArgument(result, "V")
                    callback.onSuccess(version)
                } catch (e: Exception) {
                    callback.onFailure(SkyException(502, e))
                }
            }

            override fun onFailure(e: SkyException?) {
                callback.onFailure(e)
            }
        })
    }

    /**
     * 网络配置
     */
    fun setNetConfig(
        netConfig: T31CoreNetConfig, callback: CompletionCallback?
    ) {
        // Empty or null fields are rejected first; both checks report the same argument name
        // "netConfig".
        if (TextUtils.isEmpty(netConfig.ip) || TextUtils.isEmpty(netConfig.gateway)) {
            callOnResult(callback, InvalidArgumentExecption("netConfig"))
            return
        }

        // Patterns.IP_ADDRESS accepts dotted IPv4 text, and both fields must match the whole
        // pattern.
        if (!Patterns.IP_ADDRESS.matcher(netConfig.ip).matches() || !Patterns.IP_ADDRESS.matcher(netConfig.gateway).matches()) {
            callOnResult(callback, InvalidArgumentExecption("netConfig"))
            return
        }

        // The address is sent after "-a" and the gateway after "-g", in one command.
        sendCmdData("AT+NET -a${netConfig.ip} -g${netConfig.gateway}",
            object : CompletionCallbackWith<String> {
                override fun onSuccess(result: String?) = callback?.onResult(null) ?: Unit
                override fun onFailure(e: SkyException?) = callback?.onResult(e) ?: Unit
            })
    }

    /**
     * 重启
     */
    fun restart(callback: CompletionCallback?) {
        // Fixed command with no arguments; the reply text is discarded like that of the other
        // setters.
        sendCmdData("AT+RSTNET -f1", object : CompletionCallbackWith<String> {
            override fun onSuccess(result: String?) = callback?.onResult(null) ?: Unit
            override fun onFailure(e: SkyException?) = callback?.onResult(e) ?: Unit
        })
    }

}
