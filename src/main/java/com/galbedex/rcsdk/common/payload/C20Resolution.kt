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
    R_4K(3)
}
