package com.galbedex.rcsdk.common.payload

/**
 * Baud rate of the C20 camera's serial pass-through.
 * The value is the code the camera's block carries.
 */
enum class C20SerialPortBaudRate(val value: Int) {
    UNKNOWN(-1),
    B115200(9);

    companion object {
        /**
         * Codes not listed, including -1, map to UNKNOWN.
         */
        fun find(value: Int): C20SerialPortBaudRate {
            return when (value) {
                9 -> B115200
                else -> UNKNOWN
            }
        }
    }
}
