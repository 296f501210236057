package com.galbedex.rcsdk.codec

import com.galbedex.rcsdk.async.CommandCodec
import com.galbedex.rcsdk.common.airlink.GetChanResult
import com.galbedex.rcsdk.coding.Codec

/**
 * 1v1频点信息编解码器。
 */
class Chan1v1InfoCodec : Codec<GetChanResult> {
    override fun encode(t: GetChanResult?): ByteArray = ByteArray(0)

    override fun decode(bytes: ByteArray): GetChanResult {
        // Fields 1 to 4 are tx service, tx user id, rx service id and rx user id, in that order. A
        // missing or non-numeric field throws.
        val values = CommandCodec.decode(bytes).args
        val txService = values[1].toInt()
        val txUserId = values[2].toLong()
        val rxServiceId = values[3].toInt()
        val rxUserId = values[4].toLong()

        return GetChanResult(
            dev_tx_chan = txService,
            dev_tx_freq_khz = txUserId,
            ap_tx_chan = rxServiceId,
            ap_tx_freq_khz = rxUserId
        )
    }

    override fun buildReadRequest(): ByteArray = CommandCodec.encode("CMD_AIRLINK_GET_1V1CHANINFO")
}
