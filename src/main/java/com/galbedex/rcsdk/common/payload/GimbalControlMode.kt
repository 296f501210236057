package com.galbedex.rcsdk.common.payload

/**
 * 云台控制模式
 */
enum class GimbalControlMode {
    /** 跟随 */
    FOLLOW,
    /** 锁头 */
    LOCK_HEAD,
    /** 跟随切换 */
    FOLLOW_SWITCH
}
