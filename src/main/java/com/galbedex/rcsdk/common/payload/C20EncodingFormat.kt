package com.galbedex.rcsdk.common.payload

/**
 * Encoding format of the C20 camera.
 * The value is the code the camera's block carries.
 */
enum class C20EncodingFormat(val value: Int) {
    UNKNOWN(-1),
    H264(0),
    H265(1)
}
