/*
 * Serialises a ParsedCommand as a UTF-8 JSON object with the command under "cmd" and any arguments
 * in an "args" array, and parses that form back.
 */
package com.galbedex.rcsdk.async

import org.json.JSONArray
import org.json.JSONObject

object CommandCodec {
    const val KEY_CMD = "cmd"
    const val KEY_ARGS = "args"

    fun encode(cmd: ParsedCommand): ByteArray {
        val json = JSONObject()
        json.put(KEY_CMD, cmd.cmd)
        // Empty args leave the key out, and decode reads a missing key as an empty array.
        if (cmd.args.isNotEmpty()) {
            val arr = JSONArray()
            for (a in cmd.args) arr.put(a)
            json.put(KEY_ARGS, arr)
        }
        return json.toString().toByteArray(Charsets.UTF_8)
    }

    @Suppress("UNCHECKED_CAST")
    fun encode(cmd: String, vararg args: String): ByteArray {
        return encode(ParsedCommand(cmd, args as Array<String>))
    }

    fun decode(byteArray: ByteArray): ParsedCommand {
        return try {
            val json = JSONObject(String(byteArray, Charsets.UTF_8))
            val cmd = json.getString(KEY_CMD)
            val args = if (json.has(KEY_ARGS)) {
                val arr = json.getJSONArray(KEY_ARGS)
                Array(arr.length()) { arr.getString(it) }
            } else emptyArray()
            ParsedCommand(cmd, args)
        } catch (e: Exception) {
            ParsedCommand("", emptyArray())
        }
    }
}
