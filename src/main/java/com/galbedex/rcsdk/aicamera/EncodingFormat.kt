/*
 * Lists the video codecs a camera stream can report, plus an unknown value.
 */
package com.galbedex.rcsdk.aicamera

/**
 * 编码格式。
 */
enum class EncodingFormat {
    UNKNOWN,
    H264,
    H265
}
