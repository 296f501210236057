/*
 * UNKNOWN plus three sizes, kept by @Keep, in ascending order of size.
 */
package com.galbedex.rcsdk.common.payload

import androidx.annotation.Keep

/**
 * T31视频分辨率
 */
@Keep
enum class T31Resolution {
    UNKNOWN,
    VIDEO_320x180,
    VIDEO_640x360,
    VIDEO_1280x720
}
