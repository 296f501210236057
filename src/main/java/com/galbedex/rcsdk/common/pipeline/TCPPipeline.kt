/*
 * TCP transport whose connection checks and writes go to TcpCommManager, under a key built at
 * construction from the server address, port and ping flag. Connection and read callbacks it
 * receives as a CommListener are passed straight to onCommListener, or dropped if none is set.
 */
package com.galbedex.rcsdk.common.pipeline

import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.connection.TcpCommKey
import com.galbedex.rcsdk.connection.TcpCommManager

class TCPPipeline(
    serverIp: String, serverPort: Int, ping:Boolean
): Pipeline(),CommListener {
    /**
     * Java callers see this getter as getTCPKey.
     */
    @get:JvmName("getTCPKey")
    val tcpKey: TcpCommKey = TcpCommManager.newKey(serverIp,serverPort,ping)
    override fun isConnected(): Boolean {
        return TcpCommManager.isConnected(tcpKey)
    }

    override fun writeData(data: ByteArray) {
        TcpCommManager.sendData(tcpKey,data)
    }

    override val pipelineType: PipelineType
        get() = PipelineType.TCP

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
