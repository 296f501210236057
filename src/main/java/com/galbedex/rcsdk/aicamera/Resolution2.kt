/*
 * Lists the fixed video resolutions the camera supports, plus an unknown value.
 */
package com.galbedex.rcsdk.aicamera

/**
 * 分辨率。
 */
enum class Resolution2 {
    UNKNOWN,
    VIDEO_320x180,
    VIDEO_640x360,
    VIDEO_1280x720
}
