/*
 * Coach switch choice: UNKNOWN, or one of the four switches SW1 to SW4.
 */
package com.galbedex.rcsdk.common.remotecontroller

/**
 * 教练开关
 */
enum class CoachSwitch {
    UNKNOWN, SW1, SW2, SW3, SW4
}
