package com.galbedex.rcsdk.aicamera

import com.galbedex.rcsdk.common.payload.FlipMode

/**
 * 视频配置。
 */
data class T31CoreVideoConfig(
    var resolution: Resolution2,
    var encodingFormat: EncodingFormat,
    var frameRate: Int,
    var bitrate: Int,
    var gop: Int,
    var flip: FlipMode
)
