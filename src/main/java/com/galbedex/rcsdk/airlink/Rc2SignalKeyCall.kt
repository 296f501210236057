/*
 * Reads RC2 signal JSON and emits rcSignal as text while connect is "true", and "0" otherwise,
 * completing on each parsed message.
 */
package com.galbedex.rcsdk.airlink

import org.json.JSONObject

@Deprecated("对应的Key已废弃")
class Rc2SignalKeyCall : BaseLinkHandler() {
    /**
     * Seeds the result with "0" before any message arrives.
     */
    init {
        emit("0".toByteArray())
    }

    override fun onReceive(
        linkType: LinkType,
        receiveData: ByteArray,
        size: Int,
    ) {
        // Malformed JSON and missing fields are swallowed, so the previous result stays and
        // nothing completes.
        try {
            val str: String = String(receiveData)
            val obj = JSONObject(str)
            val connect = obj.getString("connect").toBoolean()
            val rcSignal = obj.getInt("rcSignal")
            //connect 为 true 时直接输出信号强度
            //若为false，直接输出0即可
            if (connect) {
                emit(rcSignal.toString().toByteArray())
                notifySuccess()
            } else {
                emit("0".toByteArray())
                notifySuccess()
            }
        } catch (e: Exception) {
            //DO NOTHING
        }
    }

    override fun send(data: ByteArray) {

    }

    override val linkTypes: Array<LinkType>
        get() = arrayOf(LinkType.RC2)
}
