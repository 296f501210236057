package com.galbedex.rcsdk.common.payload

import androidx.annotation.Keep

/**
 * 任务载荷类型
 */
@Keep
enum class PayloadType{
    /**
     * 双轴相机
     */
    DUAL_AXIS_GIMBAL_CAMERA,

    /**
     * 三轴相机v1
     */
    THREE_BODY_CAMERA,

    /**
     * 三轴相机v2
     */
    THREE_BODY_CAMERA2,

    /**
     * C10
     */
    C10,

    /**
     * C20相机
     */
    C20_CAMERA,

    /**
     * C20云台
     */
    C20_GIMBAL,

    /**
     * C10pro 相机
     */
    @Deprecated("使用C10PRO代替")
    C10PRO_CAMERA,

    /**
     * C10pro 云台
     */
    @Deprecated("使用C10PRO代替")
    C10PRO_GIMBAL,

    /**
     * C10pro
     */
    C10PRO,

    /**
     * C12
     */
    C12,

    /**
     * C12AI
     */
    C12AI,

    /**
     * 云智四合一
     */
    YUNZHI
}
