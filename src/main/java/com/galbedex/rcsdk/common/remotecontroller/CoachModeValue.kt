/*
 * Four coach mode constants: UNKNOWN at ordinal 0, then COACH, STUDENT and PPM.
 */
package com.galbedex.rcsdk.common.remotecontroller

/**
 * 教练模式值：教练、学员、PPM
 */
enum class CoachModeValue {
    UNKNOWN, COACH, STUDENT, PPM
}
