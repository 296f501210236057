/*
 * Holds the coach-mode value and the coach switch, both UNKNOWN until set; toString prints both
 * values.
 */
package com.galbedex.rcsdk.common.remotecontroller

/**
 * 教练模式参数
 */
class CoachMode {
    var coachModeValue: CoachModeValue = CoachModeValue.UNKNOWN//遥控器UI上模式值
    var coachSwitch: CoachSwitch = CoachSwitch.UNKNOWN        //遥控器教练开关值
    override fun toString(): String {
        return "CoachMode(coachModeValue=$coachModeValue, coachSwitch=$coachSwitch)"
    }
}
