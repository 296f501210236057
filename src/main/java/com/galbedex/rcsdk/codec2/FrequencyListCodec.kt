/*
 * Turns a reply of two-byte codes into integers; encode and buildReadRequest return empty arrays.
 */
package com.galbedex.rcsdk.codec2

import com.galbedex.rcsdk.async.ByteConverter
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.coding.Codec

class FrequencyListCodec : Codec<IntArray> {
    override fun encode(value: IntArray?): ByteArray {
        return byteArrayOf()
    }

    override fun decode(data: ByteArray): IntArray {
        var startIndex = RcConstants.prefixBytes.size + 1
        // startIndex++ moves to the first code before the bound is worked out. The count is half
        // the length byte, clamped from 0 to the whole pairs left.
        val dataLength = (data.getOrElse(startIndex++) { 0 } / 2)
            .coerceIn(0, maxOf(0, (data.size - startIndex) / 2))
        return IntArray(dataLength) { i ->
            val highByte = data[startIndex + i * 2]
            val lowByte = data[startIndex + i * 2 + 1]
            val freqCodeBytes = byteArrayOf(0, 0, highByte, lowByte)
            val freqCode = ByteConverter.bytesToIntBigEndian(freqCodeBytes)
            // The code is big-endian and unsigned. For example, 256 gives 256 × 5 / 8 + 874 = 1034
            // by integer division.
            freqCode * 5 / 8 + 874
        }
    }

    override fun buildReadRequest(): ByteArray {
        return byteArrayOf()
    }

}
