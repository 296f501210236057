/*
 * Builds AT^DSONSSB commands that write or query the uplink and downlink bandwidth values, and
 * parses the device's ^DSONSSB reply into a Bandwidth. A reply without the tag, or one that fails
 * to parse, yields UNKNOWN for both directions.
 */
package com.galbedex.rcsdk.codec

import com.galbedex.rcsdk.common.airlink.Bandwidth
import com.galbedex.rcsdk.common.airlink.BandwidthValue
import com.galbedex.rcsdk.coding.Codec
import com.galbedex.rcsdk.log.Logger

/**
 * 上下行带宽编解码器。
 */
class BandwidthCodec : Codec<Bandwidth> {
    override fun encode(t: Bandwidth?): ByteArray {
        val value = t ?: Bandwidth()
        return "AT^DSONSSB=${value.ul.value},${value.dl.value}\r\n".toByteArray(Charsets.UTF_8)
    }

    override fun decode(bytes: ByteArray): Bandwidth {
        val raw = bytes.toString(Charsets.UTF_8)
        Logger.getDefault().debug(raw)
        if (raw.contains(other = "^DSONSSB:", ignoreCase = true)) {
            // 从返回文本中提取上下行带宽值
            val data = raw.replace(" ", "").replace("^DSONSSB:", "").replace("OK", "").trim()
            try {
                val array = data.split(",")
                // Field 0 is uplink and field 1 downlink; for example "^DSONSSB: 3,5\r\nOK" strips
                // down to "3,5", which gives find(3) and find(5).
                return Bandwidth(BandwidthValue.find(array[0].toInt()), BandwidthValue.find(array[1].toInt()))
            } catch (e: Exception) {
                Logger.getDefault().debug("解析^DSONSSB出错 $e")
            }
        }
        return Bandwidth(BandwidthValue.UNKNOWN, BandwidthValue.UNKNOWN)
    }

    override fun buildReadRequest(): ByteArray = "AT^DSONSSB?\r\n".toByteArray(Charsets.UTF_8)
}
