/*
 * Builds and parses frames holding sixteen channel records of five bytes each, and builds the
 * request that asks for them. Each frame is RcConstants.prefixBytes, a command byte, a length
 * byte, the records and a trailing CodecUtils.xorChecksum byte. encode and decode share this
 * layout and the divide-by-ten scaling, so min, middle and max survive a round trip only as
 * multiples of ten from 0 to 2550.
 */
package com.galbedex.rcsdk.codec2

import com.galbedex.rcsdk.async.ByteConverter
import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.common.remotecontroller.ChannelSettings
import com.galbedex.rcsdk.coding.Codec

class ChannelSettingsCodec : Codec<ChannelSettings> {
    override fun encode(value: ChannelSettings?): ByteArray {
        if (value == null) return byteArrayOf()
        // Only a full set of sixteen channels is encoded; any other count, like null, yields an
        // empty array.
        if (value.channels.size != 16) return byteArrayOf()

        val prefixBytes = RcConstants.prefixBytes
        // The size is the prefix plus command, length and checksum bytes plus 5 per channel, so
        // prefix + 83 for sixteen channels.
        val bytes = ByteArray(prefixBytes.size + 1 + 2 + 5 * value.channels.size)
        var offset = 0
        System.arraycopy(prefixBytes, 0, bytes, offset, prefixBytes.size)
        offset += prefixBytes.size
        bytes[offset++] = 0xE3.toByte()
        // The length byte counts only the records: 5 × 16 = 80.
        bytes[offset++] = (5 * value.channels.size).toByte()
        for (channel in value.channels) {
            bytes[offset++] = channel.mapping.toByte()
            // Values go out in units of ten in one byte. For example, 1500 becomes 150, stored as
            // signed -106 and read back unsigned by decode. Remainders are dropped, so 1505 also
            // becomes 150.
            bytes[offset++] = (channel.min / 10).toByte()
            bytes[offset++] = (channel.middle / 10).toByte()
            bytes[offset++] = (channel.max / 10).toByte()
            // Reversed is sent as 0 and normal as 1, and decode reads it back the same way.
            bytes[offset++] = (if (channel.reverse) 0 else 1).toByte()
        }
        // The loop stops at size - 2, so the checksum is taken while the last byte is still 0,
        // then stored there.
        bytes[bytes.size - 1] = CodecUtils.xorChecksum(bytes)
        return bytes
    }

    override fun decode(data: ByteArray): ChannelSettings {
        val settings = ChannelSettings()
        val msgLengthByteIndex = RcConstants.prefixBytes.size + 1
        // The count is the length byte over 5, capped at the sixteen slots and at the whole
        // records after the length byte. A length byte of 0x80 or more, or a short array, gives
        // zero or less, and then no channel is read. Unread slots keep what ChannelSettings() gave
        // them.
        val channelInfoCount = (data.getOrElse(msgLengthByteIndex) { 0 } / 5)
            .coerceAtMost(settings.channels.size)
            .coerceAtMost((data.size - msgLengthByteIndex - 1) / 5)
        repeat(channelInfoCount) {
            val channelNumber = it + 1
            val startIndex = msgLengthByteIndex + it * 5
            // Record it starts one byte after msgLengthByteIndex + 5 × it, so channel 1 spans
            // prefix + 2 to prefix + 6.
            val channelInfoBytes = data.slice(startIndex + 1 .. startIndex + 5)
            val channel = settings.channels[it]
            channel.index = channelNumber
            channel.mapping = ByteConverter.unsignedByte(channelInfoBytes[0])
            channel.min = ByteConverter.unsignedByte(channelInfoBytes[1]) * 10
            channel.middle = ByteConverter.unsignedByte(channelInfoBytes[2]) * 10
            channel.max = ByteConverter.unsignedByte(channelInfoBytes[3]) * 10
            channel.reverse = ByteConverter.unsignedByte(channelInfoBytes[4]) == 0
        }
        return settings
    }

    override fun buildReadRequest(): ByteArray {
        val prefixBytes = RcConstants.prefixBytes
        val bytes = ByteArray(prefixBytes.size + 1 + 4)
        var offset = 0
        System.arraycopy(prefixBytes, 0, bytes, offset, prefixBytes.size)
        offset += prefixBytes.size
        // These are the same bytes as H12ChannelSettingsCodec's request: command 0xA2, while
        // encode writes 0xE3.
        bytes[offset++] = 0xA2.toByte()
        bytes[offset++] = 2
        bytes[offset++] = 0x52
        bytes[offset++] = 1
        bytes[offset] = CodecUtils.xorChecksum(bytes)
        return bytes
    }
}
