package com.galbedex.rcsdk.common.payload

/**
 * SD卡容量信息
 */
data class SDCardCapacity(
    val totalCapacity: Int = 0, // 总容量
    val remainingCapacity: Int = 0, // 剩余容量
)
