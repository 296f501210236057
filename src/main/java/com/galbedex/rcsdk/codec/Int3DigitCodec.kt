/*
 * Reads a three-character decimal number from a binary frame that starts with
 * RcConstants.prefixBytes; encode produces nothing.
 */
package com.galbedex.rcsdk.codec

import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.coding.Codec

/**
 * 三位数整数编解码器。
 */
class Int3DigitCodec : Codec<Int> {
    override fun encode(t: Int?): ByteArray = ByteArray(0)

    override fun decode(bytes: ByteArray): Int {
        // The byte one past the prefix is a length, and three digit bytes follow it. For example,
        // length 3 then '1','2','0' gives 120. A frame shorter than offset + length + 1 returns 0.
        val offset = RcConstants.prefixBytes.size + 0x01
        val length = bytes[offset]
        if (bytes.size < offset + length + 1) {
            return 0
        }
        val char1 = bytes[offset + 1].toInt().toChar()
        val char2 = bytes[offset + 2].toInt().toChar()
        val char3 = bytes[offset + 3].toInt().toChar()
        return "$char1$char2$char3".toInt()
    }

    override fun buildReadRequest(): ByteArray {
        val prefixBytes = RcConstants.prefixBytes
        val data = ByteArray(prefixBytes.size + 8)
        var index = prefixBytes.size
        System.arraycopy(prefixBytes, 0, data, 0, prefixBytes.size)
        // Four fixed bytes follow the prefix. xorChecksum runs over the whole array while the
        // checksum slot is still zero, and the last three bytes stay zero.
        data[index++] = 0xB0.toByte()
        data[index++] = 0x02.toByte()
        data[index++] = 0x52.toByte()
        data[index++] = 0x01
        // checksum byte
        data[index] = CodecUtils.xorChecksum(data)
        return data
    }
}
