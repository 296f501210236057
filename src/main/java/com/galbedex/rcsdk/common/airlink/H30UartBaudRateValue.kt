/*
 * Lists serial baud rates with codes 0 to 9, and UNKNOWN as -1. find reverses this mapping.
 */
package com.galbedex.rcsdk.common.airlink

/**
 * cn:串口波特率
 * en: Serial port baud rate
 */
enum class H30UartBaudRateValue(val value: Int) {
    UNKNOWN(-1),
    B4800(0),
    B9600(1),
    B38400(2),
    B57600(3),
    B115200(4),
    B128000(5),
    B230400(6),
    B256000(7),
    B460800(8),
    B921600(9) ;


    companion object {
        /**
         * This explicit when mirrors each constant's value. Codes out of range, such as 10 or -1,
         * give UNKNOWN. Adding a constant also needs a new branch here.
         */
        fun find(value: Int): H30UartBaudRateValue {
            return when (value) {
                0 -> B4800
                1 -> B9600
                2 -> B38400
                3 -> B57600
                4 -> B115200
                5 -> B128000
                6 -> B230400
                7 -> B256000
                8 -> B460800
                9 -> B921600
                else -> UNKNOWN
            }
        }
    }
}
