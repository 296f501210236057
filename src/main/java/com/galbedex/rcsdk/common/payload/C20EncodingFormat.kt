package com.galbedex.rcsdk.common.payload

/**
 * Encoding format of the C20 camera.
 * The value is the code the camera's block carries.
 */
enum class C20EncodingFormat(val value: Int) {
    UNKNOWN(-1),
    H264(0),
    H265(1);

    companion object {
        /**
         * Codes not listed, including -1, map to UNKNOWN.
         */
        fun find(value: Int): C20EncodingFormat {
            return when (value) {
                0 -> H264
                1 -> H265
                else -> UNKNOWN
            }
        }
    }
}
