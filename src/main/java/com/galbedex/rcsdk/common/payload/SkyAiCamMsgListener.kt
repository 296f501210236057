/*
 * Declares the callback for AI tracking messages.
 */
package com.galbedex.rcsdk.common.payload

import androidx.annotation.Keep

/**
 * Ai跟踪执行信息监听
 */
@Keep
interface SkyAiCamMsgListener {
    /**
     * Each update carries track status, stream type, two sets of four box coordinates (plain and
     * raw) and three gimbal values.
     */
    fun onSkyAiCamTarget(
        flag: TrackStatus,
        videoType: VideoStreamType,
        qua: Int,
        x0: Int,
        y0: Int,
        x1: Int,
        y1: Int,
        gimbalRow: Int,
        gimbalPitch: Int,
        gimbalYaw: Int,
        rawX0: Int,
        rawY0: Int,
        rawX1: Int,
        rawY1: Int
    )
}
