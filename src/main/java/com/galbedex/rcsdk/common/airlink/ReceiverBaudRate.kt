/*
 * Maps receiver baud-rate codes to constants: find turns codes 0 to 3 into their constant and any
 * other code into UNKNOWN.
 */
package com.galbedex.rcsdk.common.airlink

enum class ReceiverBaudRate(val value: Int) {

    UNKNOWN(-1), B57600(0), B115200(1), B460800(2), B921600(3);

    companion object {
        fun find(value: Int): ReceiverBaudRate {
            return when (value) {
                0 -> B57600
                1 -> B115200
                2 -> B460800
                3 -> B921600
                else -> UNKNOWN
            }
        }
    }

}
