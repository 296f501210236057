/*
 * Fans bytes received on the local RC link out to each registered call, then each pending read-key
 * call, whose linkTypes include RC; a null list is skipped.
 */
package com.galbedex.rcsdk.connection2

import com.galbedex.rcsdk.airlink.LinkType
import com.galbedex.rcsdk.async.ListenerRegistry

// 将 RC 链路收到的数据分发给声明了 RC 类型的数据回调
object RcForwarder : (ByteArray) -> Unit {
    override fun invoke(data: ByteArray) {
        ListenerRegistry.snapshotCallList()?.forEach { entry ->
            val call = entry.keyCall
            // An RC entry listed twice delivers the bytes twice.
            for (type in call.linkTypes) {
                if (type == LinkType.RC) {
                    call.onReceive(LinkType.RC, data, data.size)
                }
            }
        }
        ListenerRegistry.pendingKeys?.forEach { key ->
            for (type in key.readKeyCall.linkTypes) {
                if (type == LinkType.RC) {
                    key.readKeyCall.onReceive(LinkType.RC, data, data.size)
                }
            }
        }
    }
}
