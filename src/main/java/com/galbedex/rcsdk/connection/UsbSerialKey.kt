/*
 * Identifies a USB serial link by device name alone; baudrate is not part of toKey, and the key
 * has no alias.
 */
package com.galbedex.rcsdk.connection

class UsbSerialKey(
    val deviceName: String,
    val baudrate: Int
) : CommKey {

    override fun toKey(): String {
        return deviceName
    }

    override fun getAlias(): String? {
        return null
    }

    override fun toString(): String {
        return "USBSerialPortKey(deviceName='$deviceName', baudrate=$baudrate)"
    }
}
