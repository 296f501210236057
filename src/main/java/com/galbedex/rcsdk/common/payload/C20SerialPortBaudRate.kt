package com.galbedex.rcsdk.common.payload

/**
 * Baud rate of the C20 camera's serial pass-through.
 * The value is the code the camera's block carries.
 */
enum class C20SerialPortBaudRate(val value: Int) {
    UNKNOWN(-1),
    B115200(9)
}
