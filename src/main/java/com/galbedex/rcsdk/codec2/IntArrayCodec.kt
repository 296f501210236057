package com.galbedex.rcsdk.codec2

import com.galbedex.rcsdk.async.ByteConverter
import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.coding.Codec

internal class IntArrayCodec : Codec<IntArray> {
    /**
     * This key is read-only, so encoding always yields an empty frame.
     */
    override fun encode(value: IntArray?): ByteArray {
        return ByteArray(0)
    }

    override fun decode(bytes: ByteArray): IntArray {  //解码
        val prefixSize = RcConstants.prefixBytes.size
        val dataLen = bytes[prefixSize + 1].toInt()
        val valueOffset = prefixSize + 2
        // Each element takes two bytes, so an odd length drops the last byte. For example, dataLen
        // 6 gives 3 ints read from prefixSize+2 through prefixSize+7.
        val resultSize = dataLen / 2
        return IntArray(resultSize) {
            // Each pair is padded with two leading zero bytes to make the four bytes bytesToIntBigEndian
            // takes.
            ByteConverter.bytesToIntBigEndian(
                byteArrayOf(
                    0x0,
                    0x0,
                    bytes[valueOffset + it * 2],
                    bytes[valueOffset + it * 2 + 1]
                )
            )
        }
    }

    override fun buildReadRequest(): ByteArray {
        // last byte is the checksum over the whole frame
        val request = RcConstants.prefixBytes + byteArrayOf(0xB1.toByte(), 0x2, 0x52, 0x1, 0x0)
        // The trailing 0x0 only reserves the checksum slot and is overwritten here.
        request[request.size - 1] = CodecUtils.xorChecksum(request)
        return request
    }
}
