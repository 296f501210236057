/*
 * Sends and reads a text value in the same 200-byte-body frame that ByteArrayCodec uses: command
 * 0xAF, length byte 0xC8 and a trailing XOR checksum. The text is wrapped in '|' marks so that
 * decode can cut it out of the zero padding. buildReadRequest issues the matching query frame.
 */
package com.galbedex.rcsdk.codec2

import android.text.TextUtils
import com.galbedex.rcsdk.async.ByteConverter
import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.coding.Codec

class StringCodec : Codec<String> {
    override fun encode(value: String?): ByteArray {
        if(value == null) {
            return ByteArray(0)
        }

        if(TextUtils.isEmpty(value)){
            return ByteArray(0)
        }

        // For "ab", the body starts with the bytes of "|ab|" and the rest of the 200 bytes stay
        // zero.
        val markedBytes = "|$value|".toByteArray()
        val size = 200

        val realValue = ByteArray(RcConstants.prefixBytes.size + 3 + size)

        val header = byteArrayOf(0xAF.toByte(), 0xC8.toByte())
        System.arraycopy(markedBytes, 0, realValue, RcConstants.prefixBytes.size + 2, markedBytes.size)

        System.arraycopy(
            RcConstants.prefixBytes + header,
            0,
            realValue,
            0,
            header.size + RcConstants.prefixBytes.size
        )

        realValue[realValue.size - 1] = CodecUtils.xorChecksum(realValue)
        return realValue
    }

    override fun decode(bytes: ByteArray): String {
        val prefixSize = RcConstants.prefixBytes.size
        //数据长度
        val dataLen = ByteConverter.unsignedByte(bytes[prefixSize + 1])
        if(dataLen <= 0){
            return ""
        }
        val value = ByteArray(dataLen)
        //截取有效数据
        System.arraycopy(bytes, prefixSize+2, value, 0, dataLen)

        val text = String(value)
        // For a body of "|ab|" followed by zeros, startIndex is 0 and endIndex is 3, giving "ab";
        // with no mark, or a single mark at index 0, the result is empty.
        var startIndex = text.indexOf("|")
        var endIndex = text.lastIndexOf("|")
        if(startIndex < 0 || endIndex <= 0){
            return ""
        }
        return text.substring(startIndex+1,endIndex)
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
