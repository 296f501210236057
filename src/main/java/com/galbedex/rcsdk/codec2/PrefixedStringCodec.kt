/*
 * Writes a text value in a 0xB5 frame, reads one back, and builds the 0xB4 request for it. The
 * frame is the prefix, command, a one-byte count, the text bytes and a CodecUtils.xorChecksum
 * byte. decode uses only the count and ignores the checksum.
 */
package com.galbedex.rcsdk.codec2

import android.text.TextUtils
import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.coding.Codec

class PrefixedStringCodec : Codec<String> {
    override fun encode(value: String?): ByteArray {
        if (value == null) return byteArrayOf()
        if (TextUtils.isEmpty(value)) return byteArrayOf()
        // The count is in bytes, not characters: toByteArray uses UTF-8, so é adds two. toByte
        // keeps the low eight bits, so the count is exact only up to 255 bytes.
        val valueBytes = value.toByteArray()
        val prefixBytes = RcConstants.prefixBytes
        val bytes = ByteArray(prefixBytes.size + 2 + 1 + valueBytes.size)
        var offset = 0
        System.arraycopy(prefixBytes, 0, bytes, offset, prefixBytes.size)
        offset += prefixBytes.size
        bytes[offset++] = 0xB5.toByte()
        bytes[offset++] = valueBytes.size.toByte()
        System.arraycopy(valueBytes, 0, bytes, offset, valueBytes.size)
        offset += valueBytes.size
        bytes[offset] = CodecUtils.xorChecksum(bytes)
        return bytes
    }

    override fun decode(data: ByteArray): String {
        // The count is read signed, so 0x80 or more clamps to 0 and gives an empty string. It is
        // also capped at the bytes after prefix + 2, which keeps the arraycopy in bounds.
        val length = data.getOrElse(RcConstants.prefixBytes.size + 1) { 0 }.toInt()
            .coerceIn(0, maxOf(0, data.size - (RcConstants.prefixBytes.size + 2)))
        val machineIdBytes = ByteArray(length)
        System.arraycopy(
            data,
            RcConstants.prefixBytes.size + 2,
            machineIdBytes,
            0,
            length
        )
        // The text is decoded as UTF-8.
        return String(machineIdBytes, Charsets.UTF_8)
    }

    override fun buildReadRequest(): ByteArray {
        val prefixBytes = RcConstants.prefixBytes
        val bytes = ByteArray(prefixBytes.size + 1 + 4)
        var offset = 0
        System.arraycopy(prefixBytes, 0, bytes, offset, prefixBytes.size)
        offset += prefixBytes.size
        bytes[offset++] = 0xB4.toByte()
        bytes[offset++] = 2
        bytes[offset++] = 0x52
        bytes[offset++] = 1
        bytes[offset] = CodecUtils.xorChecksum(bytes)
        return bytes
    }
}
