/*
 * Singleton ConnectionPool over LocalSocketComm for UdpCommKey values. It passes the bind address,
 * then the connect address, as the address pair, and sends through the pool's connection for a
 * key.
 */
package com.galbedex.rcsdk.connection

import android.content.Context
import com.galbedex.rcsdk.link.LocalSocketComm

object UdpCommManager : ConnectionPool<UdpCommKey, LocalSocketComm>() {

    fun newKey(bindAddress: String, connectAddress: String): UdpCommKey {
        return UdpCommKey(bindAddress, connectAddress)
    }

    override fun sendData(commKey: UdpCommKey, data: ByteArray) {
        // Nothing is sent when getConnection returns null for this key.
        getConnection(commKey)?.sendData(null, data)
    }

    override fun getAddresses(commKey: UdpCommKey): Array<String> {
        return arrayOf(commKey.bindAddress, commKey.connectAddress)
    }

    override fun createConnection(appContext: Context?): LocalSocketComm {
        return LocalSocketComm()
    }
}
