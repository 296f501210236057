/*
 * Key that joins the bind and connect addresses with ':' and sets no alias.
 */
package com.galbedex.rcsdk.connection

class UdpCommKey(val bindAddress: String, val connectAddress: String) : CommKey {
    override fun toKey(): String {
        return "$bindAddress:$connectAddress"
    }

    override fun getAlias(): String? {
        return null
    }
}
