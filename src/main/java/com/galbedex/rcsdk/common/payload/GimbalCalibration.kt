package com.galbedex.rcsdk.common.payload

/**
 * 云台校准
 */
enum class GimbalCalibration {
    /** 垂直校准 */
    V_CALIBRATION,
    /** 水平校准 */
    H_CALIBRATION
}
