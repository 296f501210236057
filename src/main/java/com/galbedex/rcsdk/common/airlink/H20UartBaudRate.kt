package com.galbedex.rcsdk.common.airlink

/**
 * cn:H20串口波特率
 * en: H20 serial port baud rate
 */
enum class H20UartBaudRate {
    UNKNOWN,B4800,B9600,B38400,B57600,B115200,B230400,B460800,B921600;

    companion object {
        /**
         * Exact, case-sensitive match on the constant name; "b9600" yields UNKNOWN.
         */
        fun find(name: String): H20UartBaudRate {
            return values().find { it.name == name } ?: UNKNOWN
        }
    }
}
