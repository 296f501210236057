/*
 * Sends an encoded command on the AIRLINK_RC link and completes on the reply whose decoded command
 * name equals the one send stored, with a first argument of 1 meaning success and any other value
 * failure. Frames for other commands are ignored, and decode errors in replies fail the call with
 * the exception message.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CommandCodec
import com.galbedex.rcsdk.async.ListenerRegistry
import com.galbedex.rcsdk.common.error.SkyException

/**
 * 遥控协议相应的key_call
 */
@Deprecated("使用CommonAirLinkKeyCall2替代")
class SimpleKeyCall: BaseLinkHandler() {
    override val linkTypes: Array<LinkType>
        get() = arrayOf(LinkType.AIRLINK_RC)

    private var command: String = ""

    override fun onReceive(linkType: LinkType, receiveData: ByteArray, size: Int) {
        try {
            val response = CommandCodec.decode(receiveData)
            if (response.cmd == command){
                emit(receiveData)
                if (response.args[0].toInt() == 1){
                    notifySuccess()
                } else {
                    fail(SkyException(0, "ERROR"))
                }
            }
        } catch (e: Exception) {
            fail(SkyException(0, e.message ?: ""))
        }
    }

    override fun send(data: ByteArray) {
        command = CommandCodec.decode(data).cmd
        ListenerRegistry.activeLink?.sendData(linkTypes[0], data)
    }
}
