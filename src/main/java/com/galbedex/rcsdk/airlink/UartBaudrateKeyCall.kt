/*
 * Sends a get or set baud-rate command on AIRLINK_SKY and completes on the decoded reply that
 * carries the same command name. A get yields the reply's first argument as text. A set yields one
 * byte: 1 with success when the reply argument is 1, otherwise 0 with failure.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CommandCodec
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.async.ListenerRegistry

class UartBaudrateKeyCall() : BaseLinkHandler() {
    private var expectedCommand: String = ""

    override fun onReceive(
        linkType: LinkType,
        receiveData: ByteArray,
        size: Int,
    ) {
        try {
            val res = CommandCodec.decode(receiveData)
            // Replies naming any other command are ignored, which keeps the call open.
            if (res.cmd != expectedCommand) return
            if (expectedCommand == "getUartBaudrate") {
                emit(res.args[0].toByteArray())
                notifySuccess()
            } else if (expectedCommand == "setUartBaudrate") {
                if (res.args[0].toInt() == 1) {
                    emit(ByteArray(1) { 0x01 })
                    notifySuccess()
                } else {
                    emit(ByteArray(1) { 0x00 })
                    fail(SkyException(0, "ERROR"))
                }
            }
        } catch (e: Exception) {
            fail(SkyException(0, e.message ?: ""))
        }
    }

    override fun send(data: ByteArray) {
        expectedCommand = CommandCodec.decode(data).cmd
        ListenerRegistry.activeLink?.sendData(linkTypes[0], data)
    }

    override val linkTypes: Array<LinkType>
        get() = arrayOf(LinkType.AIRLINK_SKY)
}
