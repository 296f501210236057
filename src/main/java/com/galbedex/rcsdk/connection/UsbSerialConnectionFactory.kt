/*
 * Connection pool for USB serial links. A key supplies the device name and baud rate to
 * getAddresses, createConnection builds a UsbSerialConnection with the given context, and sendData
 * writes to the pooled link.
 */
package com.galbedex.rcsdk.connection

import android.content.Context
import com.galbedex.rcsdk.link.UsbSerialConnection

object UsbSerialConnectionFactory : ConnectionPool<UsbSerialKey, UsbSerialConnection>() {

    override fun createConnection(appContext: Context?): UsbSerialConnection {
        return UsbSerialConnection(appContext)
    }

    override fun getAddresses(commKey: UsbSerialKey): Array<String> {
        return arrayOf(commKey.deviceName, commKey.baudrate.toString())
    }

    override fun sendData(commKey: UsbSerialKey, data: ByteArray) {
        val comm = getConnection(commKey)
        // No address array is passed, and if the pool has no connection for the key, nothing is
        // sent.
        comm?.sendData(null, data)
    }

    override fun getFailRetryDelay(): Long =
        //两次USB连接的最小间隔为2秒
        2000

    /**
     * 创建key
     * @param deviceName UsbSerialDevice#deviceName
     * @param baudrate 波特率
     */
    fun createKey(deviceName: String, baudrate: Int): UsbSerialKey {
        return UsbSerialKey(deviceName, baudrate)
    }
}
