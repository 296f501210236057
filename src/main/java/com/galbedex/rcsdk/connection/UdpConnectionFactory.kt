/*
 * Connection pool for UDP links. A UdpKey gives the local bind port, which getAddresses hands to
 * the pool. createConnection ignores the context and builds a new UdpComm, and sendData looks up
 * the pooled UdpComm and sends to the key's remote IP and port.
 */
package com.galbedex.rcsdk.connection

import android.content.Context
import com.galbedex.rcsdk.link.UdpComm

object UdpConnectionFactory : ConnectionPool<UdpKey, UdpComm>() {

    override fun createConnection(appContext: Context?): UdpComm {
        return UdpComm()
    }

    override fun getAddresses(commKey: UdpKey): Array<String> {
        return arrayOf(commKey.bindPort.toString())
    }

    override fun sendData(commKey: UdpKey, data: ByteArray) {
        val comm = getConnection(commKey)
        // If the pool has no connection for the key, the safe call sends nothing and reports
        // nothing.
        comm?.sendData(arrayOf(commKey.remoteIp, commKey.remotePort.toString()), data)
    }

    /**
     * 创建key
     * @param bindPort 本地绑定端口
     * @param remoteIp 远程ip  限制按IP过滤读取数据  [filterReadDataIp]为true时有效
     * @param remotePort 远程port 限制按端口过滤读取数据 [filterReadDataPort]为true时有效
     * @param filterReadDataIp 是否限制按IP过滤读取数据
     * @param filterReadDataPort 是否限制按端口过滤读取数据
     */
    fun createKey(
        bindPort: Int,
        remoteIp: String,
        remotePort: Int,
        filterReadDataIp: Boolean = true,
        filterReadDataPort: Boolean = false
    ): UdpKey {
        return UdpKey(bindPort, remoteIp, remotePort, filterReadDataIp, filterReadDataPort)
    }
}
