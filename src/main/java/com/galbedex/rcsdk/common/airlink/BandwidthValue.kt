/*
 * Maps the fixed bandwidth options to codes 0 to 5, with UNKNOWN(-1) as the fallback.
 */
package com.galbedex.rcsdk.common.airlink

/**
 * cn:固定带宽
 * en: Fixed bandwidth
 */
enum class BandwidthValue(val value: Int) {
    UNKNOWN(-1),
    BW1_4M(0),
    BW3M(1),
    BW5M(2),
    BW10M(3),
    BW15M(4),
    BW20(5);
    companion object {

        /**
         * Any code outside 0..5 returns UNKNOWN, including -1 itself.
         */
        fun find(value: Int): BandwidthValue {
            return when (value) {
                0 -> BW1_4M
                1 -> BW3M
                2 -> BW5M
                3 -> BW10M
                4 -> BW15M
                5 -> BW20
                else -> UNKNOWN
            }
        }
    }
}
