/*
 * Encodes a channel setting as CMD_AIRLINK_SET_CHAN with "0", a direction flag ("0" for TX, "1"
 * otherwise) and the channel index. A null value encodes to an empty array, and decode returns a
 * fixed TX/0 value.
 */
package com.galbedex.rcsdk.codec

import com.galbedex.rcsdk.async.CommandCodec
import com.galbedex.rcsdk.common.airlink.ChanDir
import com.galbedex.rcsdk.common.airlink.ChanValue
import com.galbedex.rcsdk.coding.Codec

/**
 * 频点设置编解码器。
 */
class ChanValueCodec : Codec<ChanValue> {

    override fun encode(t: ChanValue?): ByteArray = if (t == null) {
        ByteArray(0)
    } else {
        CommandCodec.encode(
            "CMD_AIRLINK_SET_CHAN",
            "0",
            if (t.chanDir == ChanDir.TX) "0" else "1",
            t.chanIndex.toString()
        )
    }

    override fun decode(bytes: ByteArray): ChanValue = ChanValue(ChanDir.TX, 0)


    override fun buildReadRequest(): ByteArray = ByteArray(0)

}
