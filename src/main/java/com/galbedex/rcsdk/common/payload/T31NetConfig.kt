package com.galbedex.rcsdk.common.payload

import androidx.annotation.Keep

/**
 * T31网络配置
 */
@Keep
data class T31NetConfig(
    // IP
    var ip: String = "192.168.144.108",
    // 网关
    var gateway: String = "192.168.144.11"
)
