/*
 * Handles replies on the RC link like RcLinkReceiver, but accepts header 0xa0 or 0xa1 no matter
 * what was sent. send forwards data unchanged and keeps no state, so replies are not tied to a
 * particular request.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.ListenerRegistry
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.common.error.SkyException

class SimpleRcLinkReceiver : BaseLinkHandler() {
    override fun onReceive(linkType: LinkType, receiveData: ByteArray, size: Int) {
        try {
            // Frames with any other header byte are ignored without an outcome. A frame no longer
            // than the prefix throws and fails.
            if (receiveData[RcConstants.prefixBytes.size] == 0xa0.toByte() ||
                receiveData[RcConstants.prefixBytes.size] == 0xa1.toByte()
            ) {
                emit(receiveData)

                val payload = ByteArray(2)
                // The two status bytes start two bytes after the header. A shorter frame makes the
                // copy throw into the catch.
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
                // Unrecognised status bytes fall through to success.
                notifySuccess()
            }
        } catch (e: Exception) {
            fail(SkyException(0, e.toString()))
        }
    }

    override fun send(data: ByteArray) {
        try {
            // A send error is reported through fail rather than thrown to the caller.
            ListenerRegistry.activeLink?.sendData(linkTypes[0], data)
        } catch (e: Exception) {
            fail(SkyException(0, e.toString()))
        }
    }

    override val linkTypes: Array<LinkType> get() = arrayOf(LinkType.RC)
}
