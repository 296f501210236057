/*
 * Singleton ConnectionPool for TCP. It creates a new TCPComm per connection and sends through the
 * connection the pool holds for a key.
 */
package com.galbedex.rcsdk.connection

import android.content.Context
import com.galbedex.rcsdk.comm.TCPComm

object TcpCommManager : ConnectionPool<TcpCommKey, TCPComm>() {

    fun newKey(serverIp: String, serverPort: Int, ping: Boolean = false): TcpCommKey {
        return TcpCommKey(serverIp, serverPort, ping)
    }

    override fun sendData(commKey: TcpCommKey, data: ByteArray) {
        // Nothing is sent when getConnection returns null for this key.
        getConnection(commKey)?.sendData(null, data)
    }

    override fun getAddresses(commKey: TcpCommKey): Array<String> {
        // The third address is the ping flag as "1" or "0". For example, port 8080 with ping gives
        // [serverIp, "8080", "1"].
        return arrayOf(commKey.serverIp, commKey.serverPort.toString(), if(commKey.isPing) "1" else "0")
    }

    override fun createConnection(appContext: Context?): TCPComm {
        return TCPComm()
    }

}
