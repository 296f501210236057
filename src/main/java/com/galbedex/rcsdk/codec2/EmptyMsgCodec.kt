/*
 * Produces a one-shot command for the device type read from the global ListenerRegistry.deviceType
 * at each call. encode ignores its argument and returns these bytes. decode ignores the reply and
 * returns a new EmptyMsg.
 */
package com.galbedex.rcsdk.codec2

import com.galbedex.rcsdk.async.CommandCodec
import com.galbedex.rcsdk.async.ListenerRegistry
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.EmptyMsg
import com.galbedex.rcsdk.coding.Codec

class EmptyMsgCodec : Codec<EmptyMsg> {
    override fun encode(value: EmptyMsg?): ByteArray {
        return buildReadRequest()
    }

    override fun decode(data: ByteArray): EmptyMsg {
        return EmptyMsg()
    }

    override fun buildReadRequest(): ByteArray {
        return when (ListenerRegistry.deviceType) {
            DeviceType.H12 -> {
                val prefixBytes = RcConstants.prefixBytes
                // The H12 frame is the prefix, 0xEE, length 5, the five bytes of RESET, and a
                // checksum taken while the last byte is still 0.
                val bytes = ByteArray(prefixBytes.size + 1 + 6 + 1)
                var offset = 0
                System.arraycopy(prefixBytes, 0, bytes, offset, prefixBytes.size)
                offset += prefixBytes.size
                bytes[offset++] = 0xEE.toByte()
                bytes[offset++] = 5
                System.arraycopy("RESET".toByteArray(), 0, bytes, offset, 5)
                offset += 5
                bytes[offset] = CodecUtils.xorChecksum(bytes)
                bytes
            }

            // H12Pro gets a bare text line ending in CR LF, with no prefix or checksum.
            DeviceType.H12Pro -> {
                "AT+WPS\r\n".toByteArray()
            }

            DeviceType.H16 -> {
                CommandCodec.encode("requestPairAir")
            }

            DeviceType.G12 -> {
                CommandCodec.encode("CMD_AIRLINK_START_PAIR")
            }

            else -> {
                byteArrayOf()
            }
        }
    }
}
