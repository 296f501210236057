/*
 * Writes and reads a UART's baud rate through AT commands, using the ^UART1SET family when uartId
 * is 0 and ^UART2SET for any other id. encode builds a seven-field set command in which only the
 * rate varies per call, decode pulls the rate out of the query reply, and buildReadRequest sends
 * the matching query. A reply without the expected tag, or one that fails to parse, decodes to
 * UNKNOWN.
 */
package com.galbedex.rcsdk.codec

import com.galbedex.rcsdk.common.airlink.H20UartBaudRate
import com.galbedex.rcsdk.coding.Codec
import com.galbedex.rcsdk.log.Logger

/**
 * 函数^UART1SET=设置UART1端口
 * ^UART1SET: "192.168.144.100", "14551", "14551", "115200", "8", "1", "N"
 * OK
 */
class H20UartBaudRateCodec(@JvmField val uartId: Int ) : Codec<H20UartBaudRate> {

    override fun encode(t: H20UartBaudRate?): ByteArray {
        // Null defaults to B115200. The rate field is the enum constant's name without its
        // leading B, e.g. "115200".
        val uartBaudRate = t ?: H20UartBaudRate.B115200

        val body = StringBuilder()
        // Both branches send the same quoted first field and the same trailing "8", "1", "N". They
        // differ only in the command name and in fields two and three, which are "14551" for id 0
        // and "14550" otherwise.
        if (uartId == 0) {
            body.append("AT^UART1SET=")
                .append("\"192.168.144.100\"")
                .append(",")
                .append("\"14551\"")
                .append(",")
                .append("\"14551\"")
                .append(",")
                .append("\"${uartBaudRate.name.removePrefix("B")}\"")
                .append(",")
                .append("\"8\"")
                .append(",")
                .append("\"1\"")
                .append(",")
                .append("\"N\"")
                .append("\r\n")
        } else {
            body.append("AT^UART2SET=")
                .append("\"192.168.144.100\"")
                .append(",")
                .append("\"14550\"")
                .append(",")
                .append("\"14550\"")
                .append(",")
                .append("\"${uartBaudRate.name.removePrefix("B")}\"")
                .append(",")
                .append("\"8\"")
                .append(",")
                .append("\"1\"")
                .append(",")
                .append("\"N\"")
                .append("\r\n")
        }

        return body.toString().toByteArray(Charsets.UTF_8)
    }

    override fun decode(bytes: ByteArray): H20UartBaudRate {
        val raw = bytes.toString(Charsets.UTF_8)
        Logger.getDefault().debug(raw)
        if(uartId == 0){
            if (raw.contains(other = "^UART1SET:", ignoreCase = true)) {
                try {
                    // A reply too short to have a field 3 throws inside the try; the catch logs
                    // the error and falls through to UNKNOWN.
                    val data = raw.replace(" ", "")
                        .replace("^UART1SET:", "")
                    val array = data.split(",")
                    // After spaces are removed and the text is split on commas, field 3 of the
                    // sample reply is "115200"; its quote marks are removed and B is put in front
                    // to match the constant name.
                    return H20UartBaudRate.find("B" + array[3].trim().replace("\"", ""))
                } catch (e: Exception) {
                    Logger.getDefault().error("解析^UART1SET出错 $e")
                }
            }
        }else{
            if (raw.contains(other = "^UART2SET:", ignoreCase = true)) {
                try {
                    val data = raw.replace(" ", "")
                        .replace("^UART2SET:", "")
                    val array = data.split(",")
                    return H20UartBaudRate.find("B" + array[3].trim().replace("\"", ""))
                } catch (e: Exception) {
                    Logger.getDefault().error("解析^UART1SET出错 $e")
                }
            }
        }

        return H20UartBaudRate.UNKNOWN
    }

    /**
     * The query carries no value, and its reply is the tagged text that decode expects.
     */
    override fun buildReadRequest(): ByteArray {
        return (if(uartId == 0){
            "AT^UART1SET?\r\n"
        }else{
            "AT^UART2SET?\r\n"
        }).toByteArray(Charsets.UTF_8)
    }
}
