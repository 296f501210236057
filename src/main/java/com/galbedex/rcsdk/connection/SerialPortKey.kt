/*
 * Key for one serial device at one baud rate. For example, "/dev/ttyS1" at 115200 gives
 * "/dev/ttyS1:115200", with no alias.
 */
package com.galbedex.rcsdk.connection

class SerialPortKey(val devPath: String, val baudrate: Int): CommKey {
    override fun toKey(): String {
        return "$devPath:$baudrate"
    }

    override fun getAlias(): String? {
        return null
    }

    override fun toString(): String {
        return "SerialPortKey(devPath='$devPath', baudrate=$baudrate)"
    }
}
