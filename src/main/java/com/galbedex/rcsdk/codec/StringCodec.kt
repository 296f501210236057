package com.galbedex.rcsdk.codec

import com.galbedex.rcsdk.coding.Codec

/**
 * string
 */
class StringCodec : Codec<String> {
    /**
     * This codec only parses. encode and buildReadRequest return empty arrays.
     */
    override fun encode(t: String?): ByteArray {
        return ByteArray(0)
    }

    override fun decode(bytes: ByteArray): String {
        // Decodes with the default charset and does not trim.
        return String(bytes)
    }

    override fun buildReadRequest(): ByteArray {
        return ByteArray(0)
    }
}
