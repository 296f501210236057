/*
 * Turns controller signal reports from the AIRLINK_RC link into one string result: either the raw
 * JSON argument or a percentage from 0 to 100. Each decoded onControllerSignalChanged message
 * replaces the result and signals success. Any other command is ignored.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CommandCodec
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.log.MathUtils
import org.json.JSONObject

@Deprecated("对应的Key已废弃")
class AirlinkRcSignalKeyCall(isOutputRawString: String) : BaseLinkHandler() {
    /**
     * Any string that parses to the integer 1, such as "1" or "01", selects raw output. Anything
     * else, including non-numeric text, gives percentages.
     */
    private val rawOutput: Boolean = isOutputRawString.toIntOrNull() == 1

    init {
        // Seeds the result with "0" before any report is received.
        emit("0".toByteArray())
    }

    override fun onReceive(
        linkType: LinkType,
        receiveData: ByteArray,
        size: Int,
    ) {
        // Decode and JSON errors are swallowed, so the last emitted value stays and no completion
        // is signalled.
        try {
            val res = CommandCodec.decode(receiveData)
            val name = res.cmd
            if (name == "onControllerSignalChanged") {
                if (rawOutput) {
                    emit(res.args[0].toByteArray())
                    notifySuccess()
                    return
                }
                val obj = JSONObject(res.args[0])
                val connect = obj.getString("connect").toBoolean()
                val rcSignal = obj.getInt("rcSignal")
                //connect 为 true 时将信号强度换算为百分比输出
                //若为false，直接输出0即可
                if (connect) {
                    val absSignal = Math.abs(rcSignal)
                    // abs(rcSignal) is scaled between rcSignalAbsMin and rcSignalAbsMax and then inverted into
                    // a percentage, so a ratio of 0.25 gives 75.
                    val ratio = MathUtils.scaledRatio(absSignal, RcConstants.rcSignalAbsMin, RcConstants.rcSignalAbsMax,1f)
                    // The fraction is truncated, not rounded: a ratio of 0.333 gives 66.7, which
                    // is output as "66".
                    val finalVal = (100.0 - ratio * 100.0).toInt().toString().toByteArray()
                    emit(finalVal)
                    notifySuccess()
                } else {
                    emit("0".toByteArray())
                    notifySuccess()
                }
            }
        } catch (e: Exception) {
            //DO NOTHING
        }
    }

    override fun send(data: ByteArray) {

    }

    override val linkTypes: Array<LinkType>
        get() = arrayOf(LinkType.AIRLINK_RC)
}
