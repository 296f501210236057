/*
 * Stick mode choices: UNKNOWN, plus USA and JP and their _R variants.
 */
package com.galbedex.rcsdk.common.remotecontroller

/**
 * 控制模式（发射模式）
 */
enum class ControlMode {
    UNKNOWN, USA, JP, USA_R, JP_R
}
