/*
 * Encodes a channel-mode switch as CMD_AIRLINK_SET_CHANMODE with "0" and then "1" for true, or "0"
 * for false or null; it builds no read request.
 */
package com.galbedex.rcsdk.codec

import com.galbedex.rcsdk.async.CommandCodec
import com.galbedex.rcsdk.coding.Codec

/**
 * 频点模式设置编解码器。
 */
class ChanModeCodec : Codec<Boolean> {

    override fun encode(t: Boolean?): ByteArray = if (t == true) {
        CommandCodec.encode("CMD_AIRLINK_SET_CHANMODE", "0", "1")
    } else {
        CommandCodec.encode("CMD_AIRLINK_SET_CHANMODE", "0", "0")
    }

    override fun decode(bytes: ByteArray): Boolean = false

    override fun buildReadRequest(): ByteArray = ByteArray(0)

}
