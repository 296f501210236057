/*
 * Builds and parses frames holding twelve channel records, and builds the request for them. The
 * layout follows the sixteen-channel frame with a sixth field, ooc, per record: prefix, command
 * 0xA3, length byte, records, then a CodecUtils.xorChecksum byte. Scaled fields survive a round
 * trip only as multiples of ten from 0 to 2550.
 */
package com.galbedex.rcsdk.codec2

import com.galbedex.rcsdk.async.ByteConverter
import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.common.remotecontroller.H12ChannelSettings
import com.galbedex.rcsdk.coding.Codec
import com.galbedex.rcsdk.log.Logger

class H12ChannelSettingsCodec : Codec<H12ChannelSettings> {
    override fun encode(value: H12ChannelSettings?): ByteArray {
        if (value == null) return byteArrayOf()
        // Exactly twelve channels are required; any other count, like null, yields an empty array.
        if (value.channels.size != 12) return byteArrayOf()

        val prefixBytes = RcConstants.prefixBytes
        // The size is prefix + 3 + 6 × 12 = prefix + 75, and the length byte below is 72.
        val bytes = ByteArray(prefixBytes.size + 1 + 2 + 6 * value.channels.size)
        var offset = 0
        System.arraycopy(prefixBytes, 0, bytes, offset, prefixBytes.size)
        offset += prefixBytes.size
        bytes[offset++] = 0xA3.toByte()
        bytes[offset++] = (6 * value.channels.size).toByte()
        for (channel in value.channels) {
            bytes[offset++] = channel.mapping.toByte()
            bytes[offset++] = (channel.min / 10).toByte()
            bytes[offset++] = (channel.middle / 10).toByte()
            bytes[offset++] = (channel.max / 10).toByte()
            // Reversed goes out as 0 and normal as 1; decode reads 0 as reversed.
            bytes[offset++] = (if (channel.reverse) 0 else 1).toByte()
            // ooc is scaled like min, middle and max: 1200 goes out as 120 and decodes back to
            // 1200.
            bytes[offset++] = (channel.ooc / 10).toByte()
        }
        // Every earlier slot is filled but the last byte is still 0, so the checksum is taken over
        // the frame with that slot empty.
        bytes[bytes.size - 1] = CodecUtils.xorChecksum(bytes)
        value.channels.forEach {
            Logger.getDefault().error(it)
        }
        return bytes
    }

    override fun decode(data: ByteArray): H12ChannelSettings {
        val settings = H12ChannelSettings()
        val msgLengthByteIndex = RcConstants.prefixBytes.size + 1
        // The count is the length byte over 6, capped at the twelve slots and at the whole records
        // after the length byte. A length byte of 0x80 or more, or a short array, gives zero or
        // less, and no channel is read.
        val channelInfoCount = (data.getOrElse(msgLengthByteIndex) { 0 } / 6)
            .coerceAtMost(settings.channels.size)
            .coerceAtMost((data.size - msgLengthByteIndex - 1) / 6)
        repeat(channelInfoCount) {
            val channelNumber = it + 1
            // Record it starts at prefix + 2 + 6 × it, so channel 12 ends at prefix + 73, just
            // before a checksum at prefix + 74.
            val startIndex = msgLengthByteIndex + 1 + it * 6
            val channelInfoBytes = data.slice(startIndex .. startIndex + 5)
            val channel = settings.channels[it]
            channel.index = channelNumber
            channel.mapping = ByteConverter.unsignedByte(channelInfoBytes[0])
            channel.min = ByteConverter.unsignedByte(channelInfoBytes[1]) * 10
            channel.middle = ByteConverter.unsignedByte(channelInfoBytes[2]) * 10
            channel.max = ByteConverter.unsignedByte(channelInfoBytes[3]) * 10
            channel.reverse = ByteConverter.unsignedByte(channelInfoBytes[4]) == 0
            channel.ooc = ByteConverter.unsignedByte(channelInfoBytes[5]) * 10
        }
        return settings
    }

    override fun buildReadRequest(): ByteArray {
        val prefixBytes = RcConstants.prefixBytes
        val bytes = ByteArray(prefixBytes.size + 1 + 4)
        var offset = 0
        System.arraycopy(prefixBytes, 0, bytes, offset, prefixBytes.size)
        offset += prefixBytes.size
        // This is identical to ChannelSettingsCodec's request: command 0xA2, while writes use
        // 0xA3.
        bytes[offset++] = 0xA2.toByte()
        bytes[offset++] = 2
        bytes[offset++] = 0x52
        bytes[offset++] = 1
        bytes[offset] = CodecUtils.xorChecksum(bytes)
        return bytes
    }
}
