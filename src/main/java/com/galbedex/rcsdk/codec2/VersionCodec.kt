/*
 * Turns two bytes of the 0xA1 reply into a dotted version string. encode returns an empty array.
 */
package com.galbedex.rcsdk.codec2

import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.coding.Codec

class VersionCodec : Codec<String> {
    override fun encode(value: String?): ByteArray {
        return byteArrayOf()
    }

    override fun decode(data: ByteArray): String {
        val versionBytes = ByteArray(2)
        // Reads prefix + 2 and prefix + 3, the two bytes Utf8StringCodec skips. data must hold
        // prefix + 4 bytes, or System.arraycopy throws.
        System.arraycopy(data, RcConstants.prefixBytes.size + 2, versionBytes, 0, 2)
        // The bytes print as signed values: 1 and 12 give 1.12, and 0x80 gives -128.
        return "${versionBytes[0]}.${versionBytes[1]}"
    }

    override fun buildReadRequest(): ByteArray {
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
