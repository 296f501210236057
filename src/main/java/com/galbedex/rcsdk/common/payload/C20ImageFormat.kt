package com.galbedex.rcsdk.common.payload

/**
 * Image format (video standard) of the C20 camera.
 * The value is the code the camera's block carries.
 */
enum class C20ImageFormat(val value: Int) {
    UNKNOWN(-1),
    PAL(0),
    NTSC(1);

    companion object {
        /**
         * Codes not listed, including -1, map to UNKNOWN.
         */
        fun find(value: Int): C20ImageFormat {
            return when (value) {
                0 -> PAL
                1 -> NTSC
                else -> UNKNOWN
            }
        }
    }
}
