/*
 * TCP server key. toKey leaves out isPing, so two keys that differ only there share one string.
 */
package com.galbedex.rcsdk.connection

class TcpCommKey(val serverIp: String, val serverPort: Int, val isPing: Boolean): CommKey {

    override fun toKey(): String {
        return "$serverIp:$serverPort"
    }

    override fun getAlias(): String? {
        return null
    }
}
