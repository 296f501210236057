/*
 * Reads and sets a UART baud rate through one of two protocols, chosen on every call by the shared
 * ListenerRegistry.deviceType. H12Pro uses AT text commands with a JSON reply, and G12 uses
 * CommandCodec commands that carry port. Any other device type gets empty requests and an UNKNOWN
 * result. The device type must not change between sending a request and decoding its reply,
 * because decode parses with whichever protocol is current at that moment.
 */
package com.galbedex.rcsdk.codec

import com.galbedex.rcsdk.async.CommandCodec
import com.galbedex.rcsdk.async.ListenerRegistry
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.airlink.UartBaudRate
import com.galbedex.rcsdk.coding.Codec
import org.json.JSONObject

/**
 * 串口波特率
 */
class UartBaudRateCodec2(val port: Int) :
    Codec<UartBaudRate> {
    override fun encode(t: UartBaudRate?): ByteArray {
        return when (ListenerRegistry.deviceType) {
            DeviceType.H12Pro -> {
                // null and any value without its own case, including B921600 and UNKNOWN, are sent
                // as 921600.
                val baud = when (t) {
                    UartBaudRate.B9600 -> 9600
                    UartBaudRate.B57600 -> 57600
                    UartBaudRate.B115200 -> 115200
                    else -> 921600
                }
                "AT+UART -n0 -b$baud -d8 -p78 -s1\r\n".toByteArray()
            }

            DeviceType.G12 -> {
                val baud = when (t) {
                    UartBaudRate.B9600 -> 9600
                    UartBaudRate.B57600 -> 57600
                    UartBaudRate.B115200 -> 115200
                    else -> 921600
                }
                // The G12 command carries port, a fixed 3 and the rate as text, for example "1",
                // "3", "57600" for port 1 at B57600. The H12Pro text does not use port.
                CommandCodec.encode(
                    "CMD_AIRLINK_SET_UART_BAUDRATE",
                    port.toString(), "3", baud.toString()
                )
            }

            else -> ByteArray(0)
        }
    }

    override fun decode(bytes: ByteArray): UartBaudRate {
        // Stays UNKNOWN when the reply names a rate other than the four listed or cannot be
        // parsed.
        var values = UartBaudRate.UNKNOWN
        when (ListenerRegistry.deviceType) {
            DeviceType.H12Pro -> {
                String(bytes).trim()
                    .takeIf { it.contains("{") && it.contains("}") }
                    ?.let { it.substring(it.indexOf("{"), it.lastIndexOf("}") + 1) }
                    ?.let {
                        try {
                            // Parse errors are caught and a missing BAUDRATE key is skipped, both
                            // leaving UNKNOWN.
                            JSONObject(it)
                                .takeIf { it.has("BAUDRATE") }
                                ?.getInt("BAUDRATE")
                                ?.let {
                                    when (it) {
                                        9600 -> values = UartBaudRate.B9600
                                        57600 -> values = UartBaudRate.B57600
                                        115200 -> values = UartBaudRate.B115200
                                        921600 -> values = UartBaudRate.B921600
                                    }
                                }
                        } catch (e: Exception) {
                        }
                    }

            }

            DeviceType.G12 -> {
                val response = CommandCodec.decode(bytes)
                // The rate is read from the second reply argument. Nothing here catches the
                // exception thrown when that argument is missing or is not a number.
                val baudRate = response.args[1].toLong()
                when (baudRate) {
                    9600L -> values = UartBaudRate.B9600
                    57600L -> values = UartBaudRate.B57600
                    115200L -> values = UartBaudRate.B115200
                    921600L -> values = UartBaudRate.B921600
                }
            }

            else -> {

            }
        }

        return values
    }

    override fun buildReadRequest(): ByteArray {
        return when (ListenerRegistry.deviceType) {
            DeviceType.H12Pro -> "AT+UART -n0 -?\r\n".toByteArray()

            DeviceType.G12 -> CommandCodec.encode(
                "CMD_AIRLINK_GET_UART_BAUDRATE",
                port.toString(), "3"
            )

            else -> ByteArray(0)
        }
    }
}
