/*
 * Converts the two H30 UART baud-rate settings to and from binary frames. An outgoing frame is
 * RcConstants.prefixBytes, a command byte, a byte equal to the number of payload bytes, the
 * payload and a trailing checksum byte. decode skips the prefix and two header bytes, then reads
 * uart0 and uart1 from the next two bytes.
 */
package com.galbedex.rcsdk.codec

import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.common.airlink.H30UartBaudRate
import com.galbedex.rcsdk.common.airlink.H30UartBaudRateValue
import com.galbedex.rcsdk.coding.Codec

/**
 * H30串口波特率
 */
class H30UartBaudRateCodec :
    Codec<H30UartBaudRate> {
    override fun encode(t: H30UartBaudRate?): ByteArray {
        // A null argument sends B57600 for both ports.
        val h30UartBaudRate = t ?: H30UartBaudRate().apply {
            uart0 = H30UartBaudRateValue.B57600
            uart1 = H30UartBaudRateValue.B57600
        }
        // the last byte is reserved for the checksum
        val data = RcConstants.prefixBytes + byteArrayOf(
            0xB2.toByte(),
            0x02,
            h30UartBaudRate.uart0.value.toByte(),
            h30UartBaudRate.uart1.value.toByte(),
            0
        )
        // The checksum is taken while the last byte is still 0, then stored in that byte, so the
        // placeholder must stay last.
        data[data.size - 1] = CodecUtils.xorChecksum(data)
        return data
    }

    override fun decode(bytes: ByteArray): H30UartBaudRate {
        val values = H30UartBaudRate()

        fun getValue(type: Byte): H30UartBaudRateValue? {
            // Bytes outside 0 to 9 are rejected, including 0x80 and above, which are negative as
            // Byte, and that port keeps its H30UartBaudRate default.
            if (type < 0 || type > 9) return null
            return H30UartBaudRateValue.find(type.toInt())
        }

        val start = RcConstants.prefixBytes.size + 2
        val data = bytes.copyOfRange(start, start + 2)
        getValue(data[0])?.let { values.uart0 = it }
        getValue(data[1])?.let { values.uart1 = it }

        return values
    }

    override fun buildReadRequest(): ByteArray {
        // the last byte is reserved for the checksum
        val data = RcConstants.prefixBytes + byteArrayOf(
            0xB1.toByte(),
            0x04,
            0x55,
            0x41,
            0x52,
            0x54,
            0
        )
        data[data.size - 1] = CodecUtils.xorChecksum(data)
        return data
    }
}
