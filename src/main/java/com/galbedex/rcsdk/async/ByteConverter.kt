/*
 * Converts between hex text, byte arrays and small integers, using the uppercase digits in
 * HEX_DIGITS for output. The parsers differ on bad input: hexToBytes turns non-hex characters into
 * zero nibbles, hexToString zeroes a bad pair and goes on, parseHex lets the parse exception
 * escape, and hexToInt returns 0.
 */
package com.galbedex.rcsdk.async

import android.text.TextUtils

object ByteConverter {
    private val HEX_DIGITS = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F')

    /**
     * Returns an empty array, never null, for empty or all-space input.
     */
    fun hexToBytes(arg: String): ByteArray? {
        if (TextUtils.isEmpty(arg)) {
            return byteArrayOf()
        }

        // Sized to the input, so every non-space character fits.
        val byteHex = CharArray(arg.length)
        var byteHexLen = 0

        // 去掉空格
        val tempHex = arg.toCharArray()
        var i = 0
        while (i < tempHex.size) {
            if (tempHex[i++] != ' ') {
                byteHex[byteHexLen++] = tempHex[i - 1]
            }
        }

        // 转换hex 必须是两的倍数
        if (byteHexLen % 2 != 0) {
            // An odd count gets a zero low nibble, so "ABC" gives the bytes 0xAB, 0xC0.
            byteHexLen++
        }
        if (byteHexLen == 0) {
            return byteArrayOf()
        }

        val bcdLen = byteHexLen / 2
        val bytes = ByteArray(bcdLen)
        val bcdCtrl = IntArray(byteHexLen)
        bcdCtrl[byteHexLen - 1] = 0
        run {
            var j = 0
            // Runs over the whole buffer. Slots past byteHexLen hold the zero char and match no
            // range, and any other non-hex character leaves its nibble at 0.
            while (j < byteHex.size) {
                if (byteHex[j] >= '0' && byteHex[j] <= '9') {
                    bcdCtrl[j] = byteHex[j] - '0'
                } else if (byteHex[j] >= 'a' && byteHex[j] <= 'f') {
                    bcdCtrl[j] = byteHex[j] - 'a' + 10
                } else if (byteHex[j] >= 'A' && byteHex[j] <= 'F') {
                    bcdCtrl[j] = byteHex[j] - 'A' + 10
                }
                j++
            }
        }

        i = 0
        var j = 0
        while (i < bcdLen) {
            bytes[j] = (bcdCtrl[i * 2] * 16 + bcdCtrl[i * 2 + 1]).toByte()
            i++
            j = i
        }

        return bytes
    }

    fun hexToString(hexString: String?): String? {
        if (hexString == null || hexString == "") return null

        val hexString1 = hexString.replace(" ", "")
        // Integer division drops a trailing odd character.
        val byteArray = ByteArray(hexString1.length / 2)
        var i = 0
        while (i < byteArray.size) {
            var token: String
            try {
                token = hexString1.substring(2 * i, 2 * i + 2)
                byteArray[i] = token.toInt(16).toByte()
            } catch (e: Exception) {
                // A bad pair leaves its byte at 0 and the loop goes on.
                e.printStackTrace()
            }
            i++
        }

        return try {
            String(byteArray, Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
            hexString1
        }
    }

    fun bytesToHex(bytes: ByteArray?): String? {

        if (bytes == null || bytes.isEmpty()) return null


        return buildString {
            for (byte in bytes) {
                // 获取高4位
                append(HEX_DIGITS[(byte.toInt() shr 4) and 0xF])
                // 获取低4位
                append(HEX_DIGITS[byte.toInt() and 0xF])
            }
        }
    }

    fun byteToHex(byte: Byte): String? {
        return buildString {
            append(HEX_DIGITS[(byte.toInt() shr 4) and 0xF])
            append(HEX_DIGITS[byte.toInt() and 0xF])
        }
    }

    fun shortToHex(value: Short): String {
        val hex = StringBuilder()
        hex.append(HEX_DIGITS[(value.toInt() shr 12) and 0xF])
        hex.append(HEX_DIGITS[(value.toInt() shr 8) and 0xF])
        hex.append(HEX_DIGITS[(value.toInt() shr 4) and 0xF])
        hex.append(HEX_DIGITS[value.toInt() and 0xF])
        return hex.toString()
    }

    fun parseHex(hex: String?): ByteArray? {
        if (hex == null || hex.isEmpty()) {
            return null
        }

        val normalized = hex.replace(" ", "")
        val data = normalized.toCharArray()
        val out = ByteArray(data.size / 2)
        var i = 0
        while (i < out.size) {
            // A non-hex pair throws NumberFormatException to the caller, and an odd trailing
            // character is dropped.
            out[i] = ("" + data[i * 2] + data[i * 2 + 1]).toInt(16).toByte()
            i++
        }
        return out
    }

    fun unsignedByte(data: Byte): Int {
        return data.toInt() and 0xFF
    }

    fun bytesToIntBigEndian(bytes: ByteArray): Int {
        // Reads only bytes 0 to 3, so the array needs at least four; 00 00 01 02 gives 258.
        return (0..3).sumOf { (bytes[it].toInt() and 0xFF) shl ((3 - it) * 8) }
    }

    fun intToHex4(b: Int): String {
        // Lowercase and at least four digits, unlike the uppercase helpers.
        return String.format("%04x", b)
    }

    fun unsignedByteToHex(unsignedByte: Int): String? {
        var unsignedByte = unsignedByte
        // 负数按无符号字节处理
        if (unsignedByte < 0) {
            unsignedByte += 256
        }

        val highNibble = unsignedByte / 16
        val lowNibble = unsignedByte % 16

        return HEX_DIGITS[highNibble].toString() + HEX_DIGITS[lowNibble]
    }

    fun hexToInt(hex: String): Int {
        try {
            return Integer.parseInt(hex, 16)
        } catch (e: Exception) {
            e.printStackTrace()
            // Invalid text yields 0, the same result as "0".
            return 0
        }
    }
}
