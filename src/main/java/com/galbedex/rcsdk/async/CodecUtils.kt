/*
 * Holds small string and byte helpers: a reversible character substitution driven by a replace
 * table, a checksum, random digit strings and a whole-file read. encode and decode rely on
 * initReplaceMap having filled the table first; before that, both return their input unchanged.
 */
package com.galbedex.rcsdk.async

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.SecureRandom

internal object CodecUtils {
    private var replaceMap = HashMap<String, String>()

    fun initReplaceMap() {
        replaceMap.put("!", "A")
        replaceMap.put(",", "M")
        replaceMap.put(".", "D")
        replaceMap.put("#", "C")
        replaceMap.put("%", "Q")
        replaceMap.put("^", "E")
        replaceMap.put("&", "Z")
        replaceMap.put("@", "Y")
        replaceMap.put("(", "R")
    }

    /**
     * Maps each substitute letter back to its symbol, one table entry at a time, in the HashMap's
     * iteration order.
     */
    fun decode(data: String): String {
        var newData = data
        replaceMap.forEach { (key, value) ->
            newData = newData.replace(value, key)
        }
        return newData
    }

    fun encode(data: String): String {
        var newData = data
        replaceMap.forEach { (key, value) ->
            newData = newData.replace(key, value)
        }
        return newData
    }

    /**
     * XOR of all bytes except the last one
     */
    fun xorChecksum(data: ByteArray): Byte {
        // data must hold at least one byte, since [0] throws on an empty array; a single-byte
        // array returns that byte. For [1, 2, 3] the loop stops before index 2, giving 1 xor 2 =
        // 3.
        var checksum = data[0]
        var i = 1
        val size = data.size - 1
        while (i < size) {
            checksum = (checksum.toInt() xor data[i++].toInt()).toByte()
        }
        return checksum
    }

    /**
     * @param len 长度
     * @return 数字字符串
     */
    fun randomDigits(len: Int): String {
        // Each char is an independent digit from 0 to 9, so zeros may lead, e.g. "0371" for len 4;
        // a len of zero or less gives an empty string.
        val builder = StringBuilder()
        val random = SecureRandom()
        var i = 0
        while (i < len) {
            builder.append(random.nextInt(10))
            i += 1
        }
        return builder.toString()
    }

    @Throws(IOException::class)
    fun readFileBytes(filePath: String?): ByteArray? {
        val f = File(filePath)
        val size = f.length()
        // A file over Int.MAX_VALUE bytes cannot fit in a ByteArray, so null is returned instead
        // of an exception.
        if (size > Int.MAX_VALUE) {
            println("file too big...")
            return null
        }
        val dis = FileInputStream(f)
        val buffer = ByteArray(size.toInt())
        var offset = 0
        var numRead = 0
        // read may return fewer bytes than asked. Reading loops until the buffer is full or read
        // returns -1 at end of stream.
        // use closes the stream however reading ends.
        dis.use {
            while (offset < buffer.size
                && dis.read(buffer, offset, buffer.size - offset)
                    .also { numRead = it } >= 0
            ) {
                offset += numRead
            }
        }
        // 确保所有数据均被读取
        if (offset != buffer.size) {
            throw IOException("Could not completely read file " + f.name)
        }
        return buffer
    }
}
