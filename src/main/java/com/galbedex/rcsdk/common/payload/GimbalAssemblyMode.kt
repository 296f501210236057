package com.galbedex.rcsdk.common.payload

/**
 * 云台安装方式
 */
enum class GimbalAssemblyMode {
    /** 吊装 */
    HOISTING,
    /** 倒装 */
    INVERSION
}
