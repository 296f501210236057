package com.galbedex.rcsdk.aicamera

/**
 * 网络配置（IP/网关）。
 */
data class T31CoreNetConfig(
    var ip: String = "192.168.144.108",
    var gateway: String = "192.168.144.11"
)
