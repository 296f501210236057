package com.galbedex.rcsdk.codec

import com.galbedex.rcsdk.async.CommandCodec
import com.galbedex.rcsdk.common.airlink.ChanInfo
import com.galbedex.rcsdk.coding.Codec

/**
 * 频点编解码器。
 */
class ChanInfoCodec : Codec<ChanInfo> {

    override fun encode(t: ChanInfo?): ByteArray = ByteArray(0)

    override fun decode(bytes: ByteArray): ChanInfo {
        // Field 1 becomes chanNum, field 2 equal to "1" sets autoMode, and field 3 is a
        // comma-separated frequency list. A non-numeric entry throws NumberFormatException.
        val values = CommandCodec.decode(bytes).args
        val chanNum = values[1].toInt()
        val autoMode = values[2] == "1"
        val freqs = values[3].split(",").map { it.toLong() }
        return ChanInfo(
            chanNum = chanNum,
            autoMode = autoMode,
            freq = freqs.toLongArray()
        )
    }

    override fun buildReadRequest(): ByteArray = CommandCodec.encode("CMD_AIRLINK_GET_CHANINFO")
}
