/*
 * Sets and reads a UART's baud rate with setUartBaudrate and getUartBaudrate commands, each
 * carrying uartId as its first argument.
 */
package com.galbedex.rcsdk.codec

import com.galbedex.rcsdk.async.CommandCodec
import com.galbedex.rcsdk.common.airlink.UartBaudRate
import com.galbedex.rcsdk.coding.Codec

/**
 * UART波特率编解码器。
 */
class UartBaudRateCodec(@JvmField val uartId: Int) : Codec<UartBaudRate> {

    override fun encode(t: UartBaudRate?): ByteArray {
        // Null, UNKNOWN and any constant not listed here fall to 921600.
        val baudRate: Int = when (t) {
            UartBaudRate.B9600 -> 9600
            UartBaudRate.B57600 -> 57600
            UartBaudRate.B115200 -> 115200
            else -> 921600
        }
        return CommandCodec.encode("setUartBaudrate", uartId.toString(), baudRate.toString())
    }

    override fun decode(bytes: ByteArray): UartBaudRate {
        var uartBaudRate = UartBaudRate.UNKNOWN
        try {
            // The whole reply must be the bare rate as text. For example, "115200\r\n" trims to
            // 115200 and maps to B115200. Any other number, or text that is not an integer, leaves
            // UNKNOWN.
            when (String(bytes, Charsets.UTF_8).trim().toInt()) {
                9600 -> {
                    uartBaudRate = UartBaudRate.B9600
                }

                57600 -> {
                    uartBaudRate = UartBaudRate.B57600
                }

                115200 -> {
                    uartBaudRate = UartBaudRate.B115200
                }

                921600 -> {
                    uartBaudRate = UartBaudRate.B921600
                }
            }
        } catch (e: Exception) {
            return uartBaudRate
        }
        return uartBaudRate
    }

    override fun buildReadRequest(): ByteArray = CommandCodec.encode("getUartBaudrate", uartId.toString())

}
