/*
 * Serial-port transport that passes connection checks and writes to SerialPortCommManager, using a
 * key built once from the device path and baud rate. As a CommListener, it relays each connection
 * and read callback unchanged to onCommListener, so events are dropped while that listener is
 * null.
 */
package com.galbedex.rcsdk.common.pipeline

import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.connection.SerialPortCommManager
import com.galbedex.rcsdk.connection.SerialPortKey

class SerialPortPipeline(
    devPath: String, baudrate: Int
): Pipeline(),CommListener {
    /**
     * The private setter keeps the key fixed after construction.
     */
    var serialPortKey: SerialPortKey = SerialPortCommManager.newKey(devPath,baudrate)
        private set

    override fun isConnected(): Boolean {
        return SerialPortCommManager.isConnected(serialPortKey)
    }

    override val pipelineType: PipelineType
        get() = PipelineType.SerialPort

    override fun writeData(data: ByteArray) {
        SerialPortCommManager.sendData(serialPortKey,data)
    }


    override fun onConnectSuccess() {
        onCommListener?.onConnectSuccess()
    }

    override fun onConnectFail(e: SkyException?) {
        onCommListener?.onConnectFail(e)
    }

    override fun onDisconnect() {
        onCommListener?.onDisconnect()
    }

    override fun onReadData(data: ByteArray?) {
        onCommListener?.onReadData(data)
    }
}
