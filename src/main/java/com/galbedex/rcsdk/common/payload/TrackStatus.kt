/*
 * Two-state tracking status whose isTracking and isStop properties are exact complements, with
 * exactly one true for each value.
 */
package com.galbedex.rcsdk.common.payload

/**
 * 跟踪状态定义
 */
enum class TrackStatus {
    /**
     * 正在跟踪中
     */
    Tracking,
    /**
     * 画面内追踪已关闭
     */
    Stop;

    val isTracking: Boolean
        get() = this == Tracking

    val isStop: Boolean
        get() = this == Stop
}
