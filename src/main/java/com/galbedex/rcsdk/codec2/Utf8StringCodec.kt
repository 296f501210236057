/*
 * Reads text out of the reply to the 0xA1 request; encode returns an empty array.
 */
package com.galbedex.rcsdk.codec2

import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.coding.Codec
import java.nio.charset.Charset

/**
 * 解码 Utf8 字符串
 */
class Utf8StringCodec : Codec<String> {
    override fun encode(value: String?): ByteArray {
        return byteArrayOf()
    }

    override fun decode(data: ByteArray): String {
        // The length byte counts two bytes ahead of the text, so 2 is taken off and the copy
        // starts at prefix + 4. For example, a length byte of 10 copies 8 bytes. The result is
        // clamped between 0 and the array end.
        val dataLength = (data.getOrElse(RcConstants.prefixBytes.size + 1) { 0 } - 2)
            .coerceIn(0, maxOf(0, data.size - (RcConstants.prefixBytes.size + 1 + 1 + 1 + 1)))
        val machineIdBytes = ByteArray(dataLength)
        System.arraycopy(
            data,
            RcConstants.prefixBytes.size + 1 + 1 + 1 + 1,
            machineIdBytes,
            0,
            dataLength
        )
        val charset = Charset.forName("utf-8")
        return String(machineIdBytes, charset)
    }

    override fun buildReadRequest(): ByteArray {
        // These are the same request bytes as VersionCodec's.
        val prefixBytes = RcConstants.prefixBytes
        val bytes = ByteArray(prefixBytes.size + 1 + 4)
        var offset = 0
        System.arraycopy(prefixBytes, 0, bytes, offset, prefixBytes.size)
        offset += prefixBytes.size
        bytes[offset++] = 0xA1.toByte()
        bytes[offset++] = 2
        bytes[offset++] = 0x52
        bytes[offset++] = 1
        bytes[offset] = CodecUtils.xorChecksum(bytes)
        return bytes
    }
}
