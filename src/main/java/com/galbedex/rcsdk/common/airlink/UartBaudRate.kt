package com.galbedex.rcsdk.common.airlink

/**
 * cn:串口波特率
 * en: serial port baud rate
 */
enum class UartBaudRate {
    UNKNOWN, B9600, B57600, B115200, B921600
}
