/*
 * One constant per fine-tune action, so ordinals run from X_ADD at 0 to CLEAR at 6.
 */
package com.galbedex.rcsdk.common.payload

/**
 * 云台微调：每个轴加或减一步，CLEAR 清除微调
 */
enum class GimbalFineTuning {
    X_ADD,
    X_SUBTRACT,
    Y_ADD,
    Y_SUBTRACT,
    Z_ADD,
    Z_SUBTRACT,
    CLEAR
}
