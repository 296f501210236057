/*
 * Singleton ConnectionPool for serial ports. It builds SerialPortKey values, creates a new
 * SerialPortComm on each createConnection call, and gives the device path and the baud rate as the
 * address array.
 */
package com.galbedex.rcsdk.connection

import android.content.Context
import com.galbedex.rcsdk.comm.SerialPortComm

object SerialPortCommManager:  ConnectionPool<SerialPortKey, SerialPortComm>() {

    fun newKey(devPath: String, baudrate: Int): SerialPortKey {
        return SerialPortKey(devPath, baudrate)
    }

    override fun createConnection(appContext: Context?): SerialPortComm {
        return SerialPortComm()
    }

    override fun getAddresses(commKey: SerialPortKey): Array<String> {
        return arrayOf(commKey.devPath, commKey.baudrate.toString())
    }

    override fun sendData(commKey: SerialPortKey, data: ByteArray) {
        // Nothing is sent when getConnection returns null for this key.
        getConnection(commKey)?.sendData(null, data)
    }

}
