package com.galbedex.rcsdk.common.payload

import androidx.annotation.Keep

/**
 * T31视频推流配置
 */
@Keep
data class T31VideoConfig(
    // 视频分辨率
    var resolution: T31Resolution,
    // 编码格式
    var encodingFormat: T31EncodingFormat,
    // 帧率
    var frameRate: Int,
    // 码率
    var bitrate: Int,
    // GOP
    var gop: Int,
    // 翻转模式
    var flip: FlipMode
)
