package com.galbedex.rcsdk.codec

import com.galbedex.rcsdk.coding.Codec

/**
 * int
 */
class IntegerCodec : Codec<Int> {
    /**
     * This codec only parses. encode and buildReadRequest return empty arrays.
     */
    override fun encode(t: Int?): ByteArray {
        return ByteArray(0)
    }

    override fun decode(bytes: ByteArray): Int {
        // Any text that is not a plain integer decodes to 0, including text with surrounding
        // whitespace or CRLF.
        return String(bytes).toIntOrNull() ?: 0
    }

    override fun buildReadRequest(): ByteArray {
        return ByteArray(0)
    }
}
