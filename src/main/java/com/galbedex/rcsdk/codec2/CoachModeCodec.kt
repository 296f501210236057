/*
 * Converts a CoachMode, made of a role and a switch, to and from a two-byte body under command
 * byte 0xB8, framed by RcConstants.prefixBytes, a length byte of 2 and a trailing XOR checksum.
 * encode writes the role as the ASCII letter that decode matches and the switch as 0x09 to 0x0C.
 * buildReadRequest sends a query frame with the same command byte.
 */
package com.galbedex.rcsdk.codec2

import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.common.remotecontroller.CoachMode
import com.galbedex.rcsdk.common.remotecontroller.CoachModeValue
import com.galbedex.rcsdk.common.remotecontroller.CoachSwitch
import com.galbedex.rcsdk.coding.Codec

class CoachModeCodec : Codec<CoachMode> {
    override fun encode(value: CoachMode?): ByteArray {
        if (value == null) {
            return ByteArray(0)
        }
        // Any role other than COACH or STUDENT, UNKNOWN included, is sent as 'P', which decode
        // reads back as PPM.
        val mode = when (value.coachModeValue) {
            CoachModeValue.COACH -> 0x4D
            CoachModeValue.STUDENT -> 0x53
            else -> 0x50
        }
        // An unlisted switch falls back to 0x09, so UNKNOWN is encoded as SW1.
        val switchByte = when (value.coachSwitch) {
            CoachSwitch.SW1 -> 0x09
            CoachSwitch.SW2 -> 0x0A
            CoachSwitch.SW3 -> 0x0B
            CoachSwitch.SW4 -> 0x0C
            else -> 0x09
        }
        val request = RcConstants.prefixBytes + byteArrayOf(
            0xB8.toByte(), 0x2, mode.toByte(), switchByte.toByte(), 0x0
        )
        request[request.size - 1] = CodecUtils.xorChecksum(request)
        return request
    }

    override fun decode(bytes: ByteArray): CoachMode {
        val coachMode = CoachMode()
        val bodyBytes = ByteArray(2)
        // The body is read at prefix + 2, past the command and length bytes; neither of those
        // bytes is checked here.
        System.arraycopy(bytes, RcConstants.prefixBytes.size + 2, bodyBytes, 0, 2)
        coachMode.coachModeValue = when (bodyBytes[0]) {
            'S'.code.toByte() -> {
                CoachModeValue.STUDENT
            }

            'M'.code.toByte() -> {
                CoachModeValue.COACH
            }

            'P'.code.toByte() -> {
                CoachModeValue.PPM
            }

            else -> {
                CoachModeValue.UNKNOWN
            }
        }
        coachMode.coachSwitch = when (bodyBytes[1].toInt()) {
            0x09 -> CoachSwitch.SW1
            0x0A -> CoachSwitch.SW2
            0x0B -> CoachSwitch.SW3
            0x0C -> CoachSwitch.SW4
            else -> CoachSwitch.UNKNOWN
        }

        return coachMode
    }

    override fun buildReadRequest(): ByteArray {
        val request = RcConstants.prefixBytes + byteArrayOf(
            0xB8.toByte(),
            0x2,
            0x52,
            0x1,
            0x0,
        )
        request[request.size - 1] = CodecUtils.xorChecksum(request)
        return request
    }
}
