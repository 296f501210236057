/*
 * Relays bytes from the air link to registered listeners: onReadData hands each non-null buffer to
 * every entry in ListenerRegistry's snapshot call list and pending keys whose link types include
 * AIRLINK_RC. Connect, fail and disconnect callbacks do nothing here.
 */
package com.galbedex.rcsdk.connection2

import com.galbedex.rcsdk.airlink.LinkType
import com.galbedex.rcsdk.async.ListenerRegistry
import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.error.SkyException

class AirLinkForwarder : CommListener {
    override fun onConnectSuccess() {
    }

    override fun onConnectFail(exception: SkyException?) {
    }

    /**
     * 接收到数据
     */
    override fun onReadData(data: ByteArray?) {
        if (data == null) return
        // Each AIRLINK_RC entry in linkTypes triggers one onReceive, so a type listed twice gets
        // the buffer twice; a null snapshot skips this stage.
        ListenerRegistry.snapshotCallList()?.let { list ->
            for (requestKey in list) {
                val keyCall = requestKey.keyCall
                val linkTypes = keyCall.linkTypes
                for (type in linkTypes) {
                    if (type == LinkType.AIRLINK_RC) {
                        keyCall.onReceive(
                            type, // 数据类型
                            data, // 接收到的数据
                            data.size, // 接收到数据的长度
                        )
                    }
                }
            }
        }
        // Pending keys get the same buffer after the snapshot list, through readKeyCall.
        ListenerRegistry.pendingKeys?.let { keys ->
            for (key in keys) {
                val linkTypes = key.readKeyCall.linkTypes
                for (type in linkTypes) {
                    if (type == LinkType.AIRLINK_RC) {
                        key.readKeyCall.onReceive(
                            type, // 数据类型
                            data, // 接收到的数据
                            data.size, // 接收到数据的长度
                        )
                    }
                }
            }
        }


    }

    override fun onDisconnect() {
    }
}
