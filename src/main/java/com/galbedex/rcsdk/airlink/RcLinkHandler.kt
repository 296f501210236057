/*
 * Handles the RC binary link: send records the byte after the prefix as the command byte, and
 * onReceive reacts only to a reply carrying the same byte there. Two status bytes decide the
 * outcome, with "NO" failing the call and "OK" or anything else succeeding. The timeout is 100 ms,
 * which subclasses may lengthen.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.ListenerRegistry
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.common.error.SkyException

open class RcLinkHandler: BaseLinkHandler() {
    protected var headerByte: Byte = 0

    override val linkTypes: Array<LinkType>
        get() = arrayOf(LinkType.RC)

    override val timeout: Long
        get() = 100L

    override fun onReceive(linkType: LinkType, receiveData: ByteArray, size: Int) {
        try {
            val head = receiveData[RcConstants.prefixBytes.size]
            if (head == headerByte) {
                emit(receiveData)
                val msgbyte = ByteArray(2)
                // With a prefix of length p, the command byte sits at p and the status at p+2 and
                // p+3; a shorter frame throws and fails the call.
                System.arraycopy(receiveData, RcConstants.prefixBytes.size + 2, msgbyte, 0, 2)
                // "OK" / "NO"
                if (msgbyte[0] == 0x4F.toByte() && msgbyte[1] == 0x4B.toByte()){
                    notifySuccess()
                } else if (msgbyte[0] == 0x4E.toByte() && msgbyte[1] == 0x4F.toByte()) {
                    fail(SkyException(0, "ERROR"))
                } else {
                    notifySuccess()
                }
            }
        } catch (e: Exception) {
            fail(SkyException(0, e.toString()))
        }
    }

    override fun send(data: ByteArray) {
        try {
            headerByte = data[RcConstants.prefixBytes.size]
            ListenerRegistry.activeLink?.sendData(linkTypes[0], data)
        } catch (e: Exception) {
            fail(SkyException(0, e.toString()))
        }
    }
}
