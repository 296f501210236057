/*
 * Builds and parses the text commands that set and read the 16 SBUS failsafe channel values.
 * encode writes an AT+SBUS -s line carrying a JSON object whose Failsafe array lists chan1 to
 * chan16 in order. buildReadRequest sends AT+SBUS -?, and decode cuts the JSON object out of the
 * reply and copies the array back into a LostSBUSValues by position.
 */
package com.galbedex.rcsdk.codec

import com.galbedex.rcsdk.common.airlink.LostSBUSValues
import com.galbedex.rcsdk.coding.Codec
import org.json.JSONObject

/**
 * 失控保护SBUS值
 */
class LostSBUSCodec : Codec<LostSBUSValues> {
    override fun encode(t: LostSBUSValues?): ByteArray {
        // With no argument, channels 1 to 4 are sent as 1500 and channel 5 as 1300, and the other
        // channels keep whatever a new LostSBUSValues starts with.
        val values = t ?: LostSBUSValues().apply {
            chan1 = 1500
            chan2 = 1500
            chan3 = 1500
            chan4 = 1500
            chan5 = 1300
        }
        // For example, channels 1500, 1500, 1500, 1500, 1300 followed by eleven more values give
        // AT+SBUS -s{"Failsafe":[1500, 1500, 1500, 1500, 1300, ...]} ended by CR LF.
        return StringBuilder().apply {
            append("AT+SBUS -s{\"Failsafe\":[")
            append("${values.chan1}, ")
            append("${values.chan2}, ")
            append("${values.chan3}, ")
            append("${values.chan4}, ")
            append("${values.chan5}, ")
            append("${values.chan6}, ")
            append("${values.chan7}, ")
            append("${values.chan8}, ")
            append("${values.chan9}, ")
            append("${values.chan10}, ")
            append("${values.chan11}, ")
            append("${values.chan12}, ")
            append("${values.chan13}, ")
            append("${values.chan14}, ")
            append("${values.chan15}, ")
            append("${values.chan16}")
            append("]}")
            append("\r\n")
        }.toString().toByteArray()
    }

    override fun decode(bytes: ByteArray): LostSBUSValues {
        val values = LostSBUSValues()

        fun LostSBUSValues.decodeValues(data: String) {
            // Takes the text from the first opening brace to the last closing brace, so anything
            // before or after the JSON in the reply is dropped.
            val json = data.substring(data.indexOf("{"), data.lastIndexOf("}") + 1)
            try {
                JSONObject(json)
                    .takeIf { it.has("Failsafe") }
                    ?.let { it.getJSONArray("Failsafe") }
                    ?.let {
                        // If the array holds fewer than 16 numbers, getInt throws part way. The
                        // channels already assigned keep their new values, and the rest keep their
                        // defaults.
                        chan1 = it.getInt(0)
                        chan2 = it.getInt(1)
                        chan3 = it.getInt(2)
                        chan4 = it.getInt(3)
                        chan5 = it.getInt(4)
                        chan6 = it.getInt(5)
                        chan7 = it.getInt(6)
                        chan8 = it.getInt(7)
                        chan9 = it.getInt(8)
                        chan10 = it.getInt(9)
                        chan11 = it.getInt(10)
                        chan12 = it.getInt(11)
                        chan13 = it.getInt(12)
                        chan14 = it.getInt(13)
                        chan15 = it.getInt(14)
                        chan16 = it.getInt(15)
                    }
            } catch (e: Exception) {

            }
        }

        // A reply without both braces is skipped, so decode returns an untouched LostSBUSValues.
        String(bytes).trim()
            .takeIf { it.contains("{") && it.contains("}") }
            ?.let { values.decodeValues(it) }

        return values
    }

    override fun buildReadRequest(): ByteArray {
        return "AT+SBUS -?\r\n".toByteArray()
    }
}
