/*
 * Pulls frames that start with the bytes 'A', 'T', '+' and end with 0x0D out of a byte stream,
 * using FrameMarker values as the states of a small state machine. state, buffer and position
 * persist between calls to parseFrame, so a frame may arrive split across several arrays.
 */
package com.galbedex.rcsdk.aicamera

/**
 * 解析以 A T + 开头、以 0x0D 结尾的数据帧
 */
class FrameParser {
    var state: FrameMarker? = null
    var buffer = ByteArray(200)
    var position = 0

    init {
        state = FrameMarker.A
    }

    /**
     * Returns a copy of the first frame finished in this call, with its markers and terminator,
     * and does not look at any later bytes of datas; returns null if no frame finishes. For
     * example, "AT+X" followed by 0x0D gives five bytes.
     */
    fun parseFrame(datas: ByteArray): ByteArray? {
        for (b in datas) {
            when (state) {
                FrameMarker.A -> if (state!!.code == b) {
                    position = 0
                    buffer[position] = b
                    state = FrameMarker.T
                }
                FrameMarker.T -> if (state!!.code == b) {
                    position = 1
                    buffer[position] = b
                    state = FrameMarker.ADD
                } else state = if (b == FrameMarker.A.code) FrameMarker.T else FrameMarker.A
                FrameMarker.ADD -> if (state!!.code == b) {
                    position = 2
                    buffer[position] = b
                    state = FrameMarker.R
                } else state = if (b == FrameMarker.A.code) FrameMarker.T else FrameMarker.A
                FrameMarker.R -> {
                    // Body bytes are stored from index 3 on. A frame whose terminator would land
                    // past index 180 is dropped, and the parser waits for a new 'A'.
                    position++
                    if (position > 180) {
                        state = FrameMarker.A
                        position = 0
                        continue
                    }
                    buffer[position] = b
                    if (state!!.code == b) {
                        state = FrameMarker.A
                        val result = ByteArray(position + 1)
                        System.arraycopy(buffer, 0, result, 0, position + 1)
                        return result
                    }
                }
                else -> {
                }
            }
        }
        return null
    }
}
