/*
 * Encodes and decodes the receiver baud-rate and output-mode pair as binary frames. A frame is
 * RcConstants.prefixBytes, a command byte, a payload length byte, the baud rate, the mode and a
 * checksum byte. decode skips the prefix and two header bytes and reads the baud rate and mode in
 * that same order.
 */
package com.galbedex.rcsdk.codec

import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.common.airlink.ReceiverBaudRate
import com.galbedex.rcsdk.common.airlink.ReceiverOptions
import com.galbedex.rcsdk.common.airlink.ReceiverOutMode
import com.galbedex.rcsdk.coding.Codec

/**
 * 接收机配置
 */
class ReceiverOptionsCodec :
    Codec<ReceiverOptions> {
    override fun encode(t: ReceiverOptions?): ByteArray {
        // A null argument yields an empty array instead of a frame.
        if (t == null) return ByteArray(0)
        val baudRate = t.baudRate.value
        val outMode = t.mode.value
        // the last byte is reserved for the checksum
        val data = RcConstants.prefixBytes + byteArrayOf(
            0xA6.toByte(),
            0x02,
            baudRate.toByte(),
            outMode.toByte(),
            0
        )
        // The checksum is taken while the last byte is still 0, then written into it.
        data[data.size - 1] = CodecUtils.xorChecksum(data)
        return data
    }

    override fun decode(bytes: ByteArray): ReceiverOptions {
        val start = RcConstants.prefixBytes.size + 2
        val data =
            bytes.copyOfRange(start, start + 2)

        val options = ReceiverOptions()
        // toInt sign-extends each byte, so raw values of 0x80 and above reach find as negative
        // numbers.
        options.baudRate = ReceiverBaudRate.find(data[0].toInt())
        options.mode = ReceiverOutMode.find(data[1].toInt())
        return options
    }

    override fun buildReadRequest(): ByteArray {
        // the last byte is reserved for the checksum
        val data = RcConstants.prefixBytes + byteArrayOf(
            0xA7.toByte(),
            0x02,
            0x52,
            0x01,
            0
        )
        data[data.size - 1] = CodecUtils.xorChecksum(data)

        return data
    }
}
