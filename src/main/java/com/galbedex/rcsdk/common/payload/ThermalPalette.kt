/*
 * Maps two-character palette codes to enum constants, with value holding each constant's code for
 * sending back.
 */
package com.galbedex.rcsdk.common.payload

import androidx.annotation.Keep

/**
 * 红外调色板
 */
@Keep
enum class ThermalPalette(val value: String) {
    /**
     * "-1" is never matched by find, so UNKNOWN arises only as its fallback.
     */
    UNKNOWN("-1"),
    WHITE_HOT("01"), // 白热
    /**
     * No constant has code "02", so find returns UNKNOWN for it.
     */
    SEPIA("03"), // 深褐
    IRONBOW("04"), // 铁红
    RAINBOW("05"), // 彩虹
    NIGHT("06"), // 夜晚
    AURORA("07"), // 极光
    RED_HOT("08"), // 红热
    JUNGLE("09"), // 丛林
    MEDICAL("0A"), // 医疗
    BLACK_HOT("0B"), // 黑热
    GLORY_HOT("0C"); // 荣耀热

    companion object {
        /**
         * Matching is exact and case-sensitive: "0a", "1" or null all give UNKNOWN.
         */
        fun find(value: String?): ThermalPalette {
            return when (value) {
                "01" -> WHITE_HOT
                "03" -> SEPIA
                "04" -> IRONBOW
                "05" -> RAINBOW
                "06" -> NIGHT
                "07" -> AURORA
                "08" -> RED_HOT
                "09" -> JUNGLE
                "0A" -> MEDICAL
                "0B" -> BLACK_HOT
                "0C" -> GLORY_HOT
                else -> UNKNOWN
            }
        }
    }
}
