package com.galbedex.rcsdk.common.airlink

/**
 * cn:设置带宽
 * en: Set bandwidth
 */
data class Bandwidth(var ul: BandwidthValue = BandwidthValue.BW10M,
                     var dl: BandwidthValue = BandwidthValue.BW1_4M)
