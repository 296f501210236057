package com.galbedex.rcsdk.common.payload

/**
 * 视频参数设置
 */
data class VideoConfig(var isHFlip: Boolean = false,
                            var isVFlip: Boolean = false,
                            var frameRate: Int = 25,
                            var gop: Int = 30,
                            var bitRate: Int = 1000)
