/*
 * Builds the version query and parses its reply for the device type currently held in
 * ListenerRegistry.deviceType, with mode choosing the form. H20 and H30 parse alike: modes 0 and 1
 * are quoted AT text, mode 2 is a binary frame after RcConstants.prefixBytes, and other modes
 * return the raw text. G12 goes through CommandCodec both ways. Other types get an empty request
 * and raw-text decoding.
 */
package com.galbedex.rcsdk.codec

import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.CommandCodec
import com.galbedex.rcsdk.async.ListenerRegistry
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.coding.Codec

/**
 * 版本信息编解码器。
 */
class VersionCodec(val mode: Int) : Codec<String> {

    override fun encode(t: String?): ByteArray = ByteArray(0)

    override fun decode(bytes: ByteArray): String = when (ListenerRegistry.deviceType) {
        DeviceType.H20 -> {
            when (mode) {
                0, 1 -> {
                    val response = bytes.toString(Charsets.UTF_8)
                    // Keeps the text between the first and last double quote, so ^DGMR: "V1.2"
                    // gives V1.2. With no quote, indexOf returns -1 and substring throws.
                    response.substring(response.indexOf("\""), response.lastIndexOf("\""))
                        .replace("\"", "")
                }

                2 -> {
                    // The byte one past the prefix is the text length, and the text starts right
                    // after it. Because Kotlin bytes are signed, a length byte of 0x80 or above
                    // turns negative and the ByteArray allocation throws.
                    val len = bytes[RcConstants.prefixBytes.size + 1]
                    val data = ByteArray(len.toInt())
                    System.arraycopy(
                        bytes,
                        RcConstants.prefixBytes.size + 2,
                        data,
                        0,
                        len.toInt()
                    )
                    data.toString(Charsets.UTF_8)
                }

                else -> {
                    bytes.toString(Charsets.UTF_8)
                }
            }
        }

        DeviceType.H30 -> {
            when (mode) {
                0, 1 -> {
                    val response = bytes.toString(Charsets.UTF_8)
                    response.substring(response.indexOf("\""), response.lastIndexOf("\""))
                        .replace("\"", "")
                }

                2 -> {
                    val len = bytes[RcConstants.prefixBytes.size + 1]
                    val data = ByteArray(len.toInt())
                    System.arraycopy(
                        bytes,
                        RcConstants.prefixBytes.size + 2,
                        data,
                        0,
                        len.toInt()
                    )
                    data.toString(Charsets.UTF_8)
                }

                else -> {
                    bytes.toString(Charsets.UTF_8)
                }
            }

        }

        DeviceType.G12 -> {
            // The version is argument 5 of the decoded command.
            CommandCodec.decode(bytes).args[5]
        }

        else -> bytes.toString(Charsets.UTF_8)
    }

    override fun buildReadRequest(): ByteArray = when (ListenerRegistry.deviceType) {
        DeviceType.H20 -> {
            when (mode) {
                // For H20 only modes 0 and 1 produce a request; any other mode gives an empty
                // array.
                0, 1 -> "AT^DGMR?\r\n".toByteArray(Charsets.UTF_8)
                else -> ByteArray(0)
            }
        }

        DeviceType.H30 -> {
            when (mode) {
                0 -> {
                    "AT^DGMR?\r\n".toByteArray(Charsets.UTF_8)
                }

                // Mode 1 puts the stored device serial, in quotes, into the command.
                1 -> {
                    "at^damr=0,\"${RcConstants.deviceSerial}\"\r\n".toByteArray(Charsets.UTF_8)
                }

                2 -> {
                    val prefix = RcConstants.prefixBytes
                    val data = ByteArray(prefix.size + 10)
                    var index = prefix.size
                    System.arraycopy(prefix, 0, data, 0, prefix.size)

                    // The frame is the prefix, two fixed bytes, the seven bytes of VERSION, and
                    // then the XOR checksum in the last slot, prefix.size + 10 bytes in all.
                    data[index++] = 0xF1.toByte()
                    data[index++] = 0x07.toByte()

                    val contentBytes = "VERSION".toByteArray(Charsets.UTF_8)
                    System.arraycopy(contentBytes, 0, data, index, contentBytes.size)
                    index += contentBytes.size

                    // checksum byte
                    data[index] = CodecUtils.xorChecksum(data)

                    data
                }

                else -> {
                    ByteArray(0)
                }
            }
        }

        DeviceType.G12 -> {
            // Mode 0 sends "0"; every other mode sends "1".
            CommandCodec.encode("CMD_AIRLINK_GET_SYS_INFO", if (mode == 0) "0" else "1")
        }

        else -> ByteArray(0)
    }
}
