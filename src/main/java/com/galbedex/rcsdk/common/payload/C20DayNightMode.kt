package com.galbedex.rcsdk.common.payload

/**
 * Day/night mode of the C20 camera.
 * The value is the code the camera's block carries.
 */
enum class C20DayNightMode(val value: Int) {
    UNKNOWN(-1),
    Day(0),
    Night(1);

    companion object {
        /**
         * Codes not listed, including -1, map to UNKNOWN.
         */
        fun find(value: Int): C20DayNightMode {
            return when (value) {
                0 -> Day
                1 -> Night
                else -> UNKNOWN
            }
        }
    }
}
