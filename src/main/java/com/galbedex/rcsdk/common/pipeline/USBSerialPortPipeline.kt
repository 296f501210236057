/*
 * USB-serial transport that hands connection checks and writes to UsbSerialConnectionFactory, with
 * a key built once from the device name and baud rate. Connection and read callbacks received as a
 * CommListener are relayed to onCommListener and dropped while it is null.
 */
package com.galbedex.rcsdk.common.pipeline

import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.connection.UsbSerialConnectionFactory
import com.galbedex.rcsdk.connection.UsbSerialKey

class USBSerialPortPipeline(
    deviceName: String, baudrate: Int
): Pipeline(),CommListener {
    /**
     * Java callers see getUSBSerialPortKey, and the private setter keeps the key fixed.
     */
    @get:JvmName("getUSBSerialPortKey")
    var usbSerialPortKey: UsbSerialKey = UsbSerialConnectionFactory.createKey(deviceName,baudrate)
        private set
    override fun isConnected(): Boolean {
        return UsbSerialConnectionFactory.isConnected(usbSerialPortKey)
    }

    override fun writeData(data: ByteArray) {
        UsbSerialConnectionFactory.sendData(usbSerialPortKey,data)
    }

    override val pipelineType: PipelineType
        get() = PipelineType.USBSerialPort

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
