package com.galbedex.rcsdk.common.payload

/**
 * Day/night mode of the C20 camera.
 * The value is the code the camera's block carries.
 */
enum class C20DayNightMode(val value: Int) {
    UNKNOWN(-1),
    Day(0),
    Night(1)
}
