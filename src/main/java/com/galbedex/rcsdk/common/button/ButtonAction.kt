/*
 * Lists the actions a button can be bound to, each with a numeric code. The fixed gimbal, camera
 * and LED actions use 1 to 17, and CUSTOM_0 to CUSTOM_15 use 100 to 115.
 */
package com.galbedex.rcsdk.common.button

enum class ButtonAction(val value: Int) {
    GIMBAL_YAW(1),
    GIMBAL_PITCH(2),

    GIMBAL_YAW_LOCK(3),

    GIMBAL_PITCH_LOCK(4),

    GIMBAL_ROLL(5),

    GIMBAL_TOP(6),

    GIMBAL_MID(7),

    GIMBAL_DOWN(8),

    CAMERA_TAKE_PICTURE(9),
    CAMERA_RECORDVIDEO(10),
    CAMERA_START_RECORDVIDEO(11),
    CAMERA_STOP_RECORDVIDEO(12),

    LED_ON(13),
    LED_OFF(14),
    LED_ON_OR_OFF(15),

    GIMBAL_YAW_REVERSE(16),
    GIMBAL_PITCH_REVERSE(17),

    CUSTOM_0(100),
    CUSTOM_1(101),
    CUSTOM_2(102),
    CUSTOM_3(103),
    CUSTOM_4(104),
    CUSTOM_5(105),
    CUSTOM_6(106),
    CUSTOM_7(107),
    CUSTOM_8(108),
    CUSTOM_9(109),
    CUSTOM_10(110),
    CUSTOM_11(111),
    CUSTOM_12(112),
    CUSTOM_13(113),
    CUSTOM_14(114),
    CUSTOM_15(115);


    companion object {
        /**
         * Scans every constant for a matching code. Unlike the airlink lookups it has no fallback
         * constant, so codes such as 0 or 50 give null.
         */
        fun find(value: Int): ButtonAction? {
            values().forEach {
                if (it.value == value) {
                    return it
                }
            }
            return null
        }
    }

}
