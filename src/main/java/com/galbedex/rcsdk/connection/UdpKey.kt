/*
 * Identifies a UDP link by its bind port; through getAlias it can also name the remote IP, the
 * port, or both.
 */
package com.galbedex.rcsdk.connection

class UdpKey(
    val bindPort: Int,
    val remoteIp: String,
    val remotePort: Int,
    /**
     * 限制按IP过滤读取数据
     */
    val filterReadDataIp: Boolean = true,
    /**
     * 限制按端口过滤读取数据
     */
    val filterReadDataPort: Boolean = false
) : CommKey {

    private val bindPortText = bindPort.toString()
    private val remoteIpText = remoteIp
    private val remotePortText = remotePort.toString()
    private val address = "$remoteIp:$remotePort"

    /**
     * Only the bind port forms the key, so keys that differ only in remote endpoint give the same
     * key text.
     */
    override fun toKey(): String {
        return bindPortText
    }

    /**
     * The alias follows the filter flags: both flags give "ip:port", one flag gives that part
     * alone, and neither gives null.
     */
    override fun getAlias(): String? {
        if (filterReadDataIp && filterReadDataPort) {
            return address
        } else if (filterReadDataIp) {
            return remoteIpText
        } else if (filterReadDataPort) {
            return remotePortText
        }
        return null
    }

    override fun toString(): String {
        return "UDPKey(bindPort=$bindPort, remoteIp='$remoteIp', remotePort=$remotePort)"
    }
}
