/*
 * Drives a camera over a text command link. Most public calls build an ASCII command and pass it
 * to genSendControlCmd, which appends a checksum. sendCmdData then queues the command on the one
 * shared AsyncRequestHandler with a 5-second timeout. A subclass supplies the link through
 * isConnected and writeData, and must feed every received text chunk to receiveData so replies can
 * be matched to pending requests by a three-letter key. Matched replies are stripped by
 * getResultArgument and handed to small adapter classes that turn the text into booleans, enums or
 * config objects. Results reach callers through CallbackDispatcher, except where an argument check
 * calls back directly.
 */
package com.galbedex.rcsdk.aicamera

import android.text.TextUtils
import com.galbedex.rcsdk.async.AsyncRequestHandler
import com.galbedex.rcsdk.async.ByteConverter
import com.galbedex.rcsdk.async.CallbackDispatcher
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.DisconnectException
import com.galbedex.rcsdk.common.error.ErrorException
import com.galbedex.rcsdk.common.error.InvalidArgumentExecption
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.error.TimeoutException
import com.galbedex.rcsdk.common.payload.ExtConfig
import com.galbedex.rcsdk.common.payload.Resolution
import com.galbedex.rcsdk.common.payload.SDCardCapacity
import com.galbedex.rcsdk.common.payload.ThermalPalette
import com.galbedex.rcsdk.common.payload.VideoConfig
import com.galbedex.rcsdk.common.payload.VideoEffectConfig
import com.galbedex.rcsdk.log.DateUtils
import com.galbedex.rcsdk.log.Logger

/**
 * Has no link of its own, since isConnected and writeData are abstract. Every request goes through
 * the single asyncRequestHandler, so one instance serves one link.
 */
abstract class CameraControl {
    /**
     * 是否打印日志
     */
    var isDebug: Boolean = false

    /**
     * 统一的异步请求处理
     */
    private val asyncRequestHandler = AsyncRequestHandler<String>()

    /**
     * Writes only to the default Logger at debug level, and only while isDebug is true. Callers
     * still build the message string either way.
     */
    private fun printLog(log: String) {
        if (isDebug) {
            Logger.getDefault().debug(log)
        }
    }

    /**
     * Decides whether an incoming chunk answers a pending request, and every test ignores case.
     * With a null or empty key, any chunk containing #TP matches. With a key, a chunk matches when
     * it contains #TP together with either the key or ERE!!, so an error reply is accepted by
     * whichever keyed request is being checked.
     */
    class ResponseMatcher(val matchKey: String?) : AsyncRequestHandler.Condition<String> {
        override fun onHandle(data: String): Boolean {
            if (TextUtils.isEmpty(matchKey)) {
                return data.contains("#TP", true)
            } else {
                matchKey?.let {
                    if (data.contains("#TP", true)) {
                        if (data.contains(it, true)) {
                            return true
                        }
                    }
                }
                if (data.contains("#TP", true) && data.contains("ERE!!", true)) {
                    return true
                }
                return false
            }
        }
    }

    /**
     * Worked example: for #TPUD2rVER00 the byte values sum to 849, and toByte keeps 849 mod 256 =
     * 81 (0x51), which byteToHex renders and appends.
     */
    private fun genSendControlCmd(cmd: String): String {
        // 校验和：所有字节之和的低 8 位
        var lrc = 0x00
        for (b in cmd.toByteArray(Charsets.UTF_8)) {
            // Kotlin bytes are signed, so a non-ASCII character adds negative values, but the low
            // eight bits of the sum are the same as with unsigned addition.
            lrc += b
        }
        // The double-bang makes a null from byteToHex throw here rather than returning a command
        // without its checksum.
        return cmd + ByteConverter.byteToHex(lrc.toByte())!!
    }

    /**
     * Queues one request whose Runnable does the actual write, so nothing reaches writeData until
     * AsyncRequestHandler runs it. The caller hears back through CallbackDispatcher with the
     * parsed reply or with DisconnectException, ErrorException or TimeoutException.
     */
    private fun sendCmdData(
        cmd: String,
        matchKey: String?,
        callback: CompletionCallbackWith<String>?,
    ) {
        // A closed link fails straight away without queueing, so no timeout is started for it.
        if (!isConnected) {
            CallbackDispatcher.post {
                callback?.onFailure(DisconnectException())
            }
            return
        }
        // The first Request argument is the key, or "0" when no key is given. The three REC
        // commands all pass the same key, as do the getter and setter of each setting.
        asyncRequestHandler.addRequest(
            AsyncRequestHandler.Request(
                matchKey ?: "0",
                Runnable {
                    printLog("发送数据:$cmd")
                    // The CRLF terminator is added only here, after the checksum was computed, so
                    // it is not part of the summed bytes.
                    writeData("$cmd\r\n")
                },
                ResponseMatcher(matchKey),
                timeout = 5000L,
                object : AsyncRequestHandler.Callback<String> {
                    override fun onResponse(request: AsyncRequestHandler.Request<String>, data: String) {
                        // Checked before the key because ResponseMatcher lets an ERE!! chunk
                        // through for any key; such a reply becomes ErrorException holding the raw
                        // text.
                        if (data.contains("ERE!!", true)) {
                            printLog("$cmd 指令回复错误 -> ERE")
                            CallbackDispatcher.post {
                                callback?.onFailure(ErrorException(Exception(data)))
                            }
                        } else {
                            // With no key the whole reply text is handed over unparsed. With a
                            // key, getResultArgument strips the framing and removes the key first.
                            if (TextUtils.isEmpty(matchKey)) {
                                printLog("收到 $cmd 指令回复:$data")
                                CallbackDispatcher.post {
                                    callback?.onSuccess(data)
                                }
                            } else {
                                printLog("收到 $matchKey 指令回复:$data")
                                CallbackDispatcher.post {
                                    callback?.onSuccess(getResultArgument(data, matchKey!!))
                                }
                            }
                        }
                    }

                    // Reached when no matching chunk arrives within the 5000 ms given above.
                    override fun onResponseTimeout(request: AsyncRequestHandler.Request<String>) {
                        printLog("$cmd 指令回复超时")
                        CallbackDispatcher.post {
                            callback?.onFailure(TimeoutException())
                        }
                    }
                },
                cmd
            )
        )
    }

    /**
     * Drops the first seven and last two characters of the trimmed reply, then removes every
     * occurrence of the key. A reply shorter than nine characters makes substring throw.
     */
    private fun getResultArgument(result: String?, flag: String): String {
        if (result == null) {
            return ""
        }
        val trimmed = result.trim()
        // Worked example: a trimmed reply such as #TPUD2rDZM03XX (14 characters) keeps indices 7
        // to 11, DZM03, and removing the key leaves 03. The removal is case-sensitive, unlike the
        // matching in ResponseMatcher.
        trimmed.substring(7, trimmed.length - 2).let {
            return it.replace(flag, "")
        }
    }

    /**
     * Read once by sendCmdData before queueing. addZoomRatios and subtractZoomRatios do not
     * consult it.
     */
    abstract val isConnected: Boolean

    /**
     * Receives the full command with its checksum. When called from sendCmdData, a trailing CRLF
     * is included.
     */
    abstract fun writeData(cmd: String)

    /**
     * The subclass must call this for each received text chunk, because replies reach
     * ResponseMatcher only through here.
     */
    fun receiveData(data: String) {
        asyncRequestHandler.onDataArrived(data)
    }

    /**
     * Set static IP
     * @param ip 静态IP地址
     */
    fun setIP(ip: String, callBack: CompletionCallback?) {
        val hex = ByteConverter.byteToHex(ip.length.toByte())?.substring(1)
        // The character after "UD" is the payload length as one hex digit. For example, "2" covers
        // "RST00", and a 12-character address gives 0C, of which only C is kept. If byteToHex returns
        // null, "F" is sent.
        sendCmdData(
            genSendControlCmd("#TPUD${hex ?: "F"}wIPV$ip"), "IPV", SetIpCallback(callBack)
        )
    }

    /**
     * Set gateway
     * @param gateway 网关
     */
    fun setGateway(gateway: String, callBack: CompletionCallback?) {
        // Uses the same length digit as setIP, taken from the gateway length, and GTW as the reply
        // key.
        val hex = ByteConverter.byteToHex(gateway.length.toByte())?.substring(1)
        sendCmdData(
            genSendControlCmd("#TPUD${hex ?: "F"}wGTW$gateway"), "GTW", SetGatewayCallback(callBack)
        )
    }

    /**
     * Shape shared by every setter adapter in this class: the reply text is ignored, success
     * becomes onResult(null), and a failure is passed on as its exception. A null argument
     * therefore means success.
     */
    private class SetIpCallback(val callback: CompletionCallback?) : CompletionCallbackWith<String> {
        override fun onSuccess(result: String?) {
            callback?.onResult(null)
        }

        override fun onFailure(e: SkyException?) {
            callback?.onResult(e)
        }
    }


    /**
     * Same mapping as SetIpCallback, for replies keyed GTW.
     */
    private class SetGatewayCallback(val callback: CompletionCallback?) : CompletionCallbackWith<String> {
        override fun onSuccess(result: String?) {
            callback?.onResult(null)
        }

        override fun onFailure(e: SkyException?) {
            callback?.onResult(e)
        }
    }

    /**
     * 重启相机
     */
    fun reboot(callBack: CompletionCallback?) {
        // Success only means a reply containing RST and no ERE!! arrived within the timeout,
        // because RebootCallback discards the text.
        sendCmdData(genSendControlCmd("#TPUD2wRST00"), "RST", RebootCallback(callBack))
    }

    private class RebootCallback(val callback: CompletionCallback?) : CompletionCallbackWith<String> {
        override fun onSuccess(result: String?) {
            callback?.onResult(null)
        }

        override fun onFailure(e: SkyException?) {
            callback?.onResult(e)
        }
    }

    /**
     * 获取相机版本号
     */
    fun getCameraVersion(callBack: CompletionCallbackWith<String>) {
        // The caller gets whatever text getResultArgument leaves after removing VER, and
        // VersionCallback passes it on unchanged.
        sendCmdData(
            genSendControlCmd("#TPUD2rVER00"), "VER", VersionCallback(callBack)
        )
    }

    private class VersionCallback(val callback: CompletionCallbackWith<String>) : CompletionCallbackWith<String> {
        override fun onSuccess(result: String?) {
            callback.onSuccess(result)
        }

        override fun onFailure(e: SkyException?) {
            callback.onFailure(e)
        }
    }

    /**
     * 设置连续缩放倍数
     */
    fun setZoomRatios(value: Int, callBack: CompletionCallback?) {
        // Only 0 to 4 are sent, written as one decimal digit after a 0, so 3 becomes DZM03.
        // Rejection is posted through CallbackDispatcher, not delivered on the calling thread.
        if (value < 0 || value > 4) {
            CallbackDispatcher.post {
                callBack?.onResult(InvalidArgumentExecption("ZoomRatios"))
            }
            return
        }
        sendCmdData(
            genSendControlCmd("#TPUD2wDZM0$value"), "DZM", SetZoomRatiosCallback(callBack)
        )
    }

    /**
     *  增加数字变焦倍数
     */
    fun addZoomRatios(callBack: CompletionCallback?) {
        // Writes straight to the link, skipping the connection check and the request queue.
        // Success is posted right after the write without waiting for any reply.
        writeData(
            genSendControlCmd("#TPUD2wDZM0A")
        )
        CallbackDispatcher.post {
            callBack?.onResult(null)
        }
    }

    /**
     *  减少数字变焦倍数
     */
    fun subtractZoomRatios(callBack: CompletionCallback?) {
        // Same direct write and immediate success as addZoomRatios, with B in place of A.
        writeData(
            genSendControlCmd("#TPUD2wDZM0B")
        )
        CallbackDispatcher.post {
            callBack?.onResult(null)
        }
    }

    private class SetZoomRatiosCallback(val callback: CompletionCallback?) : CompletionCallbackWith<String> {
        override fun onSuccess(result: String?) {
            callback?.onResult(null)
        }

        override fun onFailure(e: SkyException?) {
            callback?.onResult(e)
        }
    }


    /**
     * 获取数字变焦倍数
     * */
    fun getZoomRatios(callBack: CompletionCallbackWith<Int>) {
        sendCmdData(
            genSendControlCmd("#TPUD2rDZM00"), "DZM", ZoomRatiosCallback(callBack)
        )
    }

    private class ZoomRatiosCallback(val callback: CompletionCallbackWith<Int>) : CompletionCallbackWith<String> {
        override fun onSuccess(result: String?) {
            val value = result!!
            try {
                // The reply is read as hexadecimal, so 03 gives 3 and 0A gives 10. Text that is
                // not hex reaches the catch and is reported as SkyException code 502.
                callback.onSuccess(value.toInt(16))
            } catch (e: Exception) {
                callback.onFailure(SkyException(502, e))
            }
        }

        override fun onFailure(e: SkyException?) {
            callback.onFailure(e)
        }
    }

    /**
     * 设置热成像彩色
     */
    fun setThermalPalette(palette: ThermalPalette, callBack: CompletionCallback?) {
        // UNKNOWN is rejected through a posted callback before anything is sent. Any other palette
        // has its value appended right after IMG.
        if (palette == ThermalPalette.UNKNOWN) {
            CallbackDispatcher.post {
                callBack?.onResult(InvalidArgumentExecption("palette"))
            }
            return
        }
        sendCmdData(
            genSendControlCmd("#TPUD2wIMG${palette.value}"),
            "IMG",
            SetThermalPaletteCallback(callBack)
        )
    }

    /**
     * 获取热成像彩色
     */
    fun getThermalPalette(callBack: CompletionCallbackWith<ThermalPalette>) {
        sendCmdData(genSendControlCmd("#TPUD2rIMG00"), "IMG", ThermalPaletteCallback(callBack))
    }

    private class ThermalPaletteCallback(val callback: CompletionCallbackWith<ThermalPalette>) : CompletionCallbackWith<String> {
        override fun onSuccess(result: String?) {
            // ThermalPalette.find receives the reply with the framing and IMG already removed.
            callback.onSuccess(ThermalPalette.find(result))
        }

        override fun onFailure(e: SkyException?) {
            callback.onFailure(e)
        }
    }

    private class SetThermalPaletteCallback(val callback: CompletionCallback?) : CompletionCallbackWith<String> {
        override fun onSuccess(result: String?) {
            callback?.onResult(null)
        }

        override fun onFailure(e: SkyException?) {
            callback?.onResult(e)
        }
    }

    /**
     * 拍照
     */
    fun takePicture(callBack: CompletionCallback?) {
        // Success only means a reply containing CAP and no ERE!! arrived within the timeout,
        // because the text is ignored.
        sendCmdData(
            genSendControlCmd("#TPUD2wCAP01"),
            "CAP",
            TakePictureCallback(callBack)
        )
    }

    private class TakePictureCallback(val callback: CompletionCallback?) : CompletionCallbackWith<String> {
        override fun onSuccess(result: String?) {
            callback?.onResult(null)
        }

        override fun onFailure(e: SkyException?) {
            callback?.onResult(e)
        }
    }

    /**
     * 开始录像
     */
    fun startRecordVideo(callBack: CompletionCallback?) {
        // REC01 and REC00 differ only in the last digit, and the state query rREC00 shares the REC
        // key with both.
        sendCmdData(
            genSendControlCmd("#TPUD2wREC01"), "REC", StartRecordCallback(callBack)
        )
    }

    private class StartRecordCallback(val callback: CompletionCallback?) : CompletionCallbackWith<String> {
        override fun onSuccess(result: String?) {
            callback?.onResult(null)
        }

        override fun onFailure(e: SkyException?) {
            callback?.onResult(e)
        }
    }

    /**
     * 停止录像
     */
    fun stopRecordVideo(callBack: CompletionCallback?) {
        sendCmdData(
            genSendControlCmd("#TPUD2wREC00"), "REC", StopRecordCallback(callBack)
        )
    }

    private class StopRecordCallback(val callback: CompletionCallback?) : CompletionCallbackWith<String> {
        override fun onSuccess(result: String?) {
            callback?.onResult(null)
        }

        override fun onFailure(e: SkyException?) {
            callback?.onResult(e)
        }
    }

    /**
     * 获取录像状态
     */
    fun getRecordVideoState(callBack: CompletionCallbackWith<Boolean>) {
        sendCmdData(
            genSendControlCmd("#TPUD2rREC00"), "REC", RecordStateCallback(callBack)
        )
    }


    private class RecordStateCallback(val callback: CompletionCallbackWith<Boolean>) : CompletionCallbackWith<String> {
        override fun onSuccess(result: String?) {
            // Only the exact texts 00 and 01 are accepted. Anything else, including a code
            // followed by extra characters, fails with code 502 carrying the raw text.
            when (result!!) {
                "00" -> callback.onSuccess(false)
                "01" -> callback.onSuccess(true)
                else -> {
                    callback.onFailure(SkyException(502, result))
                }
            }
        }

        override fun onFailure(e: SkyException?) {
            callback.onFailure(e)
        }
    }


    /**
     * 设置相机时间
     *
     * @param time 时间
     */
    fun setTime(time: Long, callBack: CompletionCallback?) {
        // Both parts are formatted from the same timestamp, so the time and the date describe one
        // instant.
        val hms = DateUtils.formatTimestamp(time, "HHmmss")
        val dma = DateUtils.formatTimestamp(time, "ddMMyy")
        // The 15 characters after TIM (six time digits, .00 and six date digits) give the F after
        // UD.
        sendCmdData(
            genSendControlCmd("#TPUDFwTIM$hms.00$dma"), "TIM", SetTimeCallback(callBack)
        )
    }

    private class SetTimeCallback(val callback: CompletionCallback?) : CompletionCallbackWith<String> {
        override fun onSuccess(result: String?) {
            callback?.onResult(null)
        }

        override fun onFailure(e: SkyException?) {
            callback?.onResult(e)
        }
    }

    /**
     * 设置分辨率
     *
     * @param resolution 分辨率(可见光)
     */
    fun setResolution(resolution: Resolution, callBack: CompletionCallback?) {
        // This rejection calls back directly on the calling thread, unlike setZoomRatios, which
        // posts it. Nothing is sent.
        if (resolution == Resolution.UNKNOWN) {
            callBack?.onResult(InvalidArgumentExecption("resolution"))
            return
        }
        sendCmdData(genSendControlCmd("#TPUD2wVID0${resolution.value}"),
            "VID",
            SetResolutionCallback(callBack))
    }

    /**
     * 获取分辨率
     */
    fun getResolution(callBack: CompletionCallbackWith<Resolution>) {
        sendCmdData(genSendControlCmd("#TPUD2rVID00"), "VID", ResolutionCallback(callBack))
    }


    private class SetResolutionCallback(val callback: CompletionCallback?) : CompletionCallbackWith<String> {
        override fun onSuccess(result: String?) {
            callback?.onResult(null)
        }

        override fun onFailure(e: SkyException?) {
            callback?.onResult(e)
        }
    }


    private class ResolutionCallback(val callback: CompletionCallbackWith<Resolution>) : CompletionCallbackWith<String> {
        override fun onSuccess(result: String?) {
            // Compares the whole text, so a reply with characters beyond the two-digit code falls
            // to the 502 branch.
            when (result!!) {
                "00" -> callback.onSuccess(Resolution.R_720P)
                "01" -> callback.onSuccess(Resolution.R_1080P)
                "02" -> callback.onSuccess(Resolution.R_2K)
                "03" -> callback.onSuccess(Resolution.R_4K)
                else -> callback.onFailure(SkyException(502, result))
            }
        }

        override fun onFailure(e: SkyException?) {
            callback.onFailure(e)
        }
    }

    /**
     * 设置录像配置（视频翻转、帧率、码率、GOP）
     */
    fun setVideoConfig(config: VideoConfig, callBack: CompletionCallback?) {
        val sb = StringBuilder()
        // The 11 characters after VOM (B) are two flag digits, frame rate and GOP as one byte
        // each, bitRate as a 16-bit value, and a trailing 1. Masking keeps the low byte of
        // frameRate and gop, and toShort keeps the low 16 bits of bitRate, so 70000 is sent as
        // 4464 (0x1170).
        sb.append("#TPUDBwVOM")
            .append(if (config.isHFlip) "1" else "0")
            .append(if (config.isVFlip) "1" else "0")
            .append(ByteConverter.byteToHex((config.frameRate and 0xff).toByte()))
            .append(ByteConverter.byteToHex((config.gop and 0xff).toByte()))
            .append(ByteConverter.shortToHex(config.bitRate.toShort()))
            .append("1")
        sendCmdData(genSendControlCmd(sb.toString()), "VOM", SetVideoConfigCallback(callBack))

    }

    /**
     * 获取录像配置（视频翻转、帧率、码率、GOP）
     */
    fun getVideoConfig(callBack: CompletionCallbackWith<VideoConfig>) {
        sendCmdData(genSendControlCmd("#TPUD2rVOM00"), "VOM", VideoConfigCallback(callBack))
    }


    private class SetVideoConfigCallback(val callback: CompletionCallback?) : CompletionCallbackWith<String> {
        override fun onSuccess(result: String?) {
            callback?.onResult(null)
        }

        override fun onFailure(e: SkyException?) {
            callback?.onResult(e)
        }
    }

    private class VideoConfigCallback(val callback: CompletionCallbackWith<VideoConfig>) : CompletionCallbackWith<String> {
        override fun onSuccess(result: String?) {
            try {
                // Reads the layout setVideoConfig writes. For 101E3C1170 the five arguments become
                // true, false, 30, 60 and 4464. Characters past index 9 are ignored, and a shorter
                // or non-hex reply ends in code 502.
                callback.onSuccess(
                    VideoConfig(
                        result!!.substring(0, 1).toInt(16) == 1,
                        result.substring(1, 2).toInt(16) == 1,
                        result.substring(2, 4).toInt(16),
                        result.substring(4, 6).toInt(16),
                        result.substring(6, 10).toInt(16)
                    )
                )
            } catch (e: Exception) {
                callback.onFailure(SkyException(502, e))
            }
        }

        override fun onFailure(e: SkyException?) {
            callback.onFailure(e)
        }
    }

    /**
     * 设置视频效果
     */
    fun setVideoEffectConfig(config: VideoEffectConfig, callBack: CompletionCallback?) {
        // The checks run in this order and name the first out-of-range field. The rejection is
        // delivered directly rather than posted, and nothing is sent. id and style must fit one
        // hex digit, the other five fields one byte.
        if (config.id !in 0..15) {
            callBack?.onResult(InvalidArgumentExecption("id"))
            return
        }
        if (config.style !in 0..15) {
            callBack?.onResult(InvalidArgumentExecption("style"))
            return
        }
        if (config.tone !in 0..0xff) {
            callBack?.onResult(InvalidArgumentExecption("tone"))
            return
        }
        if (config.brightness !in 0..0xff) {
            callBack?.onResult(InvalidArgumentExecption("brightness"))
            return
        }
        if (config.saturation !in 0..0xff) {
            callBack?.onResult(InvalidArgumentExecption("saturation"))
            return
        }
        if (config.contrastRatio !in 0..0xff) {
            callBack?.onResult(InvalidArgumentExecption("contrastRatio"))
            return
        }
        if (config.sharpness !in 0..0xff) {
            callBack?.onResult(InvalidArgumentExecption("sharpness"))
            return
        }
        // Worked example: id 10 and style 3 make the first two payload characters A3, since
        // toString(16) gives a single lowercase digit that is then uppercased.
        val sb = StringBuilder()
        // The payload is 12 characters (C): id and style as one hex digit each, then five values
        // as hex.
        sb.append("#TPUDCwIQE")
            .append(config.id.toString(16).uppercase())
            .append(config.style.toString(16).uppercase())
            .append(ByteConverter.unsignedByteToHex(config.tone))
            .append(ByteConverter.unsignedByteToHex(config.brightness))
            .append(ByteConverter.unsignedByteToHex(config.saturation))
            .append(ByteConverter.unsignedByteToHex(config.contrastRatio))
            .append(ByteConverter.unsignedByteToHex(config.sharpness))
        sendCmdData(genSendControlCmd(sb.toString()), "IQE", SetVideoEffectConfigCallback(callBack))
    }

    /**
     * 获取视频效果
     */
    fun getVideoEffectConfig(callBack: CompletionCallbackWith<VideoEffectConfig>) {
        sendCmdData(genSendControlCmd("#TPUD2rIQE00"), "IQE", VideoEffectConfigCallback(callBack))
    }


    private class SetVideoEffectConfigCallback(val callback: CompletionCallback?) : CompletionCallbackWith<String> {
        override fun onSuccess(result: String?) {
            callback?.onResult(null)
        }

        override fun onFailure(e: SkyException?) {
            callback?.onResult(e)
        }
    }

    private class VideoEffectConfigCallback(val callback: CompletionCallbackWith<VideoEffectConfig>) : CompletionCallbackWith<String> {
        override fun onSuccess(result: String?) {
            try {
                callback.onSuccess(VideoEffectConfig().apply {
                    // Reads the fields back at the positions setVideoEffectConfig writes them:
                    // single digits at 0 and 1, then pairs starting at 2, 4, 6, 8 and 10. A reply
                    // shorter than 12 characters throws inside the try and fails with code 502.
                    id = result!!.substring(0, 1).toInt(16)
                    style = result.substring(1, 2).toInt(16)
                    tone = result.substring(2, 4).toInt(16)
                    brightness = result.substring(4, 6).toInt(16)
                    saturation = result.substring(6, 8).toInt(16)
                    contrastRatio = result.substring(8, 10).toInt(16)
                    sharpness = result.substring(10, 12).toInt(16)
                })
            } catch (e: Exception) {
                callback.onFailure(SkyException(502, e))
            }
        }

        override fun onFailure(e: SkyException?) {
            callback.onFailure(e)
        }
    }

    /**
     * 获取SD信息
     */
    fun getSDCardCapacity(callBack: CompletionCallbackWith<SDCardCapacity>) {
        sendCmdData(
            genSendControlCmd("#TPUD2rSDC01"), "SDC", SDCardCapacityCallback(callBack)
        )
    }

    private class SDCardCapacityCallback(val callback: CompletionCallbackWith<SDCardCapacity>) : CompletionCallbackWith<String> {
        override fun onSuccess(value: String) {
            // Exactly NNNNN, in any case, is reported as a capacity of 0 and 0.
            if (value.equals("NNNNN", true)) {
                callback.onSuccess(SDCardCapacity(0, 0))
            } else {
                var totalBytes = 0
                var useBytes = 0
                try {
                    val count = 5
                    // The first five characters are the total and the next five the used amount,
                    // each read as five hex digits with the highest first, since the shift (4 - i)
                    // * 4 runs 16, 12, 8, 4, 0. For 003E8001F4 this gives 1000 and 500, and the
                    // largest possible value is 0xFFFFF (1048575).
                    for (i in 0 until count) {
                        totalBytes = totalBytes or
                                ((value[i].toString().toInt(16) and 0xFF) shl (4 - i) * 4)
                        useBytes = useBytes or
                                ((value[i + 5].toString().toInt(16) and 0xFF) shl (4 - i) * 4)
                    }
                    callback.onSuccess(SDCardCapacity(totalBytes, useBytes))
                } catch (e: Exception) {
                    // A short or non-hex reply throws here, and only the exception message is kept
                    // in the 502 error.
                    callback.onFailure(SkyException(502, e.message))
                }
            }
        }

        override fun onFailure(e: SkyException?) {
            callback.onFailure(e)
        }

    }

    /**
     * 恢复出厂设置
     */
    fun reset(callBack: CompletionCallback?) {
        // As with reboot, success only means a reply containing RTF and no ERE!! arrived within
        // the timeout.
        sendCmdData(genSendControlCmd("#TPUD2wRTF01"), "RTF", ResetCallback(callBack))
    }

    private class ResetCallback(val callback: CompletionCallback?) : CompletionCallbackWith<String> {
        override fun onSuccess(result: String?) {
            callback?.onResult(null)
        }

        override fun onFailure(e: SkyException?) {
            callback?.onResult(e)
        }
    }

    /**
     * 设置拓展配置
     */
    fun setExtConfig(config: ExtConfig, callBack: CompletionCallback?) {
        val sb = StringBuilder()
        // The 4 counts the 0 and the three flag digits after EXT, written in the order
        // calibrationThermal, osd, led.
        sb.append("#tpUD4wEXT0")
            .append(if (config.calibrationThermal) "1" else "0")
            .append(if (config.osd) "1" else "0")
            .append(if (config.led) "1" else "0")
        sendCmdData(genSendControlCmd(sb.toString()), "EXT", SetExtConfigCallback(callBack))
    }

    /**
     * 获取拓展配置
     */
    fun getExtConfig(callBack: CompletionCallbackWith<ExtConfig>) {
        sendCmdData(genSendControlCmd("#TPUD2rEXT00"), "EXT", ExtConfigCallback(callBack))
    }


    private class SetExtConfigCallback(val callback: CompletionCallback?) : CompletionCallbackWith<String> {
        override fun onSuccess(result: String?) {
            callback?.onResult(null)
        }

        override fun onFailure(e: SkyException?) {
            callback?.onResult(e)
        }
    }

    /**
     * Index 0 is not read, because it corresponds to the fixed 0 that setExtConfig writes before
     * the flags.
     */
    private class ExtConfigCallback(val callback: CompletionCallbackWith<ExtConfig>) : CompletionCallbackWith<String> {
        override fun onSuccess(result: String?) {
            // The flags sit where setExtConfig writes them: index 3 is led, 2 osd and 1
            // calibrationThermal.
            callback.onSuccess(
                ExtConfig(
                    result!!.substring(3, 4).toInt(16) == 1,
                    result.substring(2, 3).toInt(16) == 1,
                    result.substring(1, 2).toInt(16) == 1
                )
            )
        }

        override fun onFailure(e: SkyException?) {
            callback.onFailure(e)
        }
    }

}
