/*
 * Converts ControlMode stick layouts to and from a two-byte body under command byte 0xA9, framed
 * by RcConstants.prefixBytes, a length byte of 2 and a trailing XOR checksum. Each of the four
 * known modes is one pair of 0/1 flags. decode applies the same table in reverse, so an encoded
 * mode reads back unchanged, and buildReadRequest asks the device for the current value.
 */
package com.galbedex.rcsdk.codec2

import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.common.remotecontroller.ControlMode
import com.galbedex.rcsdk.coding.Codec

class ControlModeCodec : Codec<ControlMode> {
    override fun encode(value: ControlMode?): ByteArray {
        if (value == null) {
            return ByteArray(0)
        }
        // UNKNOWN has no byte pair, so it yields an empty array, just as null does.
        if (value == ControlMode.UNKNOWN) {
            return ByteArray(0)
        }

        var data1 = 0
        var data2 = 0
        // The four modes use all four combinations of two 0/1 flags, so every valid pair maps to
        // exactly one mode.
        when (value) {
            ControlMode.USA -> {
                // 美手
                data1 = 0x1
                data2 = 0x0
            }
            ControlMode.JP -> {
                // 日手
                data1 = 0x0
                data2 = 0x1
            }
            ControlMode.USA_R -> {
                // 美手反向
                data1 = 0x0
                data2 = 0x0
            }
            ControlMode.JP_R -> {
                // 日手反向
                data1 = 0x1
                data2 = 0x1
            }
            else -> {}
        }
        val request = RcConstants.prefixBytes + byteArrayOf(
            0xA9.toByte(), 0x2, data1.toByte(), data2.toByte(), 0x0
        )
        request[request.size - 1] = CodecUtils.xorChecksum(request)
        return request
    }

    override fun decode(bytes: ByteArray): ControlMode {
        val prefixSize = RcConstants.prefixBytes.size
        // A frame with another command byte, or a body pair holding a value other than 0 or 1,
        // such as (2,0), falls through to UNKNOWN.
        if (bytes[prefixSize] == 0xA9.toByte()) {
            val body = ByteArray(2)
            System.arraycopy(bytes, prefixSize + 2, body, 0, 2)
            if (body[0].toInt() == 0x1 && body[1].toInt() == 0) {
                return ControlMode.USA
            } else if (body[0].toInt() == 0x0 && body[1].toInt() == 0x1) {
                return ControlMode.JP
            } else if (body[0].toInt() == 0x0 && body[1].toInt() == 0) {
                return ControlMode.USA_R
            } else if (body[0].toInt() == 0x1 && body[1].toInt() == 0x1) {
                return ControlMode.JP_R
            }
        }
        return ControlMode.UNKNOWN
    }

    override fun buildReadRequest(): ByteArray {
        val request = RcConstants.prefixBytes + byteArrayOf(
            0xA9.toByte(),
            0x2,
            0x52,
            0x1,
            0x0
        )
        request[request.size - 1] = CodecUtils.xorChecksum(request)
        return request
    }
}
