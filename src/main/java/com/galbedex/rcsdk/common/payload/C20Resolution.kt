package com.galbedex.rcsdk.common.payload

/**
 * Encoder resolution of the C20 camera.
 * The value is the code the camera's block carries.
 */
enum class C20Resolution(val value: Int) {
    UNKNOWN(-1),
    R_720P(0),
    R_1080P(1),
    R_2K(2),
    R_4K(3);

    companion object {
        /**
         * Codes not listed, including -1, map to UNKNOWN.
         */
        fun find(value: Int): C20Resolution {
            return when (value) {
                0 -> R_720P
                1 -> R_1080P
                2 -> R_2K
                3 -> R_4K
                else -> UNKNOWN
            }
        }
    }
}
