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
        // Fields 1 to 4 are the device's tx channel and frequency, then the access point's tx
        // channel and frequency, in that order. A missing or non-numeric field throws.
        val values = CommandCodec.decode(bytes).args
        val devTxChan = values[1].toInt()
        val devTxFreqKhz = values[2].toLong()
        val apTxChan = values[3].toInt()
        val apTxFreqKhz = values[4].toLong()

        return GetChanResult(
            dev_tx_chan = devTxChan,
            dev_tx_freq_khz = devTxFreqKhz,
            ap_tx_chan = apTxChan,
            ap_tx_freq_khz = apTxFreqKhz
        )
    }

    override fun buildReadRequest(): ByteArray = CommandCodec.encode("CMD_AIRLINK_GET_1V1CHANINFO")
}
