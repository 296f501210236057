package com.galbedex.rcsdk.common.payload

/**
 * Wide dynamic mode of the C20 camera; its strength is the wide dynamic range.
 * The value is the code the camera's block carries.
 */
enum class C20WideDynamicMode(val value: Int) {
    UNKNOWN(-1),
    OFF(0),
    ON(1);

    companion object {
        /**
         * Codes not listed, including -1, map to UNKNOWN.
         */
        fun find(value: Int): C20WideDynamicMode {
            return when (value) {
                0 -> OFF
                1 -> ON
                else -> UNKNOWN
            }
        }
    }
}
