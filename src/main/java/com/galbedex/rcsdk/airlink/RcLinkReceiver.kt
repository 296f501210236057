/*
 * Sends a command frame on the RC link and waits for a reply carrying the header byte that send
 * recorded, then reports success or failure. headerByte is the state shared by the two methods, so
 * a reply only matches after its send has run. The reply's status bytes decide the outcome, and
 * any exception becomes a failure.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.ListenerRegistry
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.error.SkyException

open class RcLinkReceiver : BaseLinkHandler() {
    /**
     * Stays 0 until the first send.
     */
    var headerByte: Byte = 0

    override fun onReceive(
        linkType: LinkType,
        receiveData: ByteArray,
        size: Int,
    ) {
        try {
            // Frames with any other header are ignored. A matching frame is emitted whole before
            // its status is read.
            if (receiveData[RcConstants.prefixBytes.size] == headerByte) {
                emit(receiveData)
                val payload = ByteArray(2)
                // A frame shorter than the prefix plus four bytes throws here, which is reported
                // as a failure.
                System.arraycopy(receiveData, RcConstants.prefixBytes.size + 2, payload, 0, 2)
                when {
                    payload[0] == 'O'.code.toByte() && payload[1] == 'K'.code.toByte() -> {
                        notifySuccess()
                        return
                    }

                    payload[0] == 'N'.code.toByte() && payload[1] == 'O'.code.toByte() -> {
                        fail(SkyException(0, "ERROR"))
                        return
                    }
                }
                // Any two status bytes other than "OK" or "NO" still count as success.
                notifySuccess()
            }
        } catch (e: Exception) {
            fail(SkyException(0, e.toString()))
        }
    }

    override fun send(data: ByteArray) {
        try {
            // A 0xa2 command is answered with header 0xe2; other commands echo their own header
            headerByte = if (data[RcConstants.prefixBytes.size] == 0xa2.toByte()) 0xe2.toByte() else data[RcConstants.prefixBytes.size]
            ListenerRegistry.activeLink?.sendData(linkTypes[0], data)
        } catch (e: Exception) {
            fail(SkyException(0, e.toString()))
        }
    }

    override val linkTypes: Array<LinkType> get() =
        when (ListenerRegistry.deviceType) {
            DeviceType.H16 -> arrayOf(LinkType.RC2)
            else -> arrayOf(LinkType.RC)
        }
}
