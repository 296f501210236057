/*
 * Encodes and decodes raw byte payloads in a frame made of RcConstants.prefixBytes, the command
 * byte 0xAF, a length byte, the body and a trailing XOR checksum byte. encode always emits a fixed
 * 200-byte body, decodeBytes trusts whatever the length byte says, and buildReadRequest builds a
 * short query frame with the same command byte.
 */
package com.galbedex.rcsdk.codec2

import com.galbedex.rcsdk.async.ByteConverter
import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.coding.Codec

internal class ByteArrayCodec : Codec<ByteArray> {
    override fun encode(value: ByteArray?): ByteArray {
        if (value == null) {
            return ByteArray(0)
        }
        // The body is always 200 bytes, so the frame is prefix + command + length + 200 +
        // checksum, which the +3 covers; the 0xC8 length byte below equals this 200.
        val size = 200
        val realValue = ByteArray(RcConstants.prefixBytes.size + 3 + size)
        val header = byteArrayOf(0xAF.toByte(), 0xC8.toByte())
        System.arraycopy(value, 0, realValue, RcConstants.prefixBytes.size + 2, value.size)

        System.arraycopy(
            RcConstants.prefixBytes + header,
            0,
            realValue,
            0,
            header.size + RcConstants.prefixBytes.size
        )

        // The checksum is computed while the last slot still holds zero.
        realValue[realValue.size - 1] = CodecUtils.xorChecksum(realValue)
        return realValue
    }

    fun decodeBytes(bytes: ByteArray): ByteArray {  //解码
        val prefixSize = RcConstants.prefixBytes.size
        val dataLen = ByteConverter.unsignedByte(bytes[prefixSize + 1])
        if (dataLen <= 0) {
            return byteArrayOf()
        }
        val value = ByteArray(dataLen)
        System.arraycopy(bytes, prefixSize + 2, value, 0, dataLen)
        return value
    }

    override fun decode(bytes: ByteArray): ByteArray {
        return decodeBytes(bytes)
    }

    override fun buildReadRequest(): ByteArray {
        val request = RcConstants.prefixBytes + byteArrayOf(
            0xAF.toByte(),
            0x2,
            0x52,
            0x1,
            0x0
        )
        request[request.size - 1] = CodecUtils.xorChecksum(request)
        return request
    }
}
