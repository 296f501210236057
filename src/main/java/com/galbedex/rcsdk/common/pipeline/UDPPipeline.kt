/*
 * UDP transport that routes connection checks and writes through UdpConnectionFactory, using a key
 * made once from the local bind port, the remote address and two filter flags. Callbacks it
 * receives as a CommListener are forwarded unchanged to onCommListener and lost when that listener
 * is null.
 */
package com.galbedex.rcsdk.common.pipeline

import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.connection.UdpConnectionFactory
import com.galbedex.rcsdk.connection.UdpKey

/**
 * By default the filter flags filter by remote IP but not by remote port.
 */
class UDPPipeline(
    bindPort: Int,
    remoteIp: String,
    remotePort: Int,
    filterOutRemoteIP: Boolean = true,
    filterOutRemotePort: Boolean = false
) : Pipeline(),CommListener {
    @get:JvmName("getUDPKey")
    val udpKey: UdpKey = UdpConnectionFactory.createKey(bindPort,remoteIp,remotePort,filterOutRemoteIP,filterOutRemotePort)
    //传递下去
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

    override fun isConnected(): Boolean {
        return UdpConnectionFactory.isConnected(udpKey)
    }

    override fun writeData(data: ByteArray) {
        UdpConnectionFactory.sendData(udpKey,data)
    }

    override val pipelineType: PipelineType
        get() = PipelineType.UDP
}
