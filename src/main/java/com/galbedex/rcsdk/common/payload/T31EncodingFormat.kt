/*
 * @Keep keeps these names from shrinking; UNKNOWN is first, then H264 and H265.
 */
package com.galbedex.rcsdk.common.payload

import androidx.annotation.Keep

/**
 * T31视频编码格式
 */
@Keep
enum class T31EncodingFormat {
    UNKNOWN,
    H264,
    H265
}
