package com.galbedex.rcsdk.common.payload

/**
 * 云台一键动作
 */
enum class AKey {
    /** 一键向上 */
    TOP,
    /** 一键回中 */
    MID,
    /** 一键向下 */
    DOWN,
    /** 一键向左 */
    LEFT,
    /** 一键向右 */
    RIGHT
}
