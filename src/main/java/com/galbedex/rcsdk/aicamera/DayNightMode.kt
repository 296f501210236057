/*
 * Names the two modes, Day and Night, as constants that carry no data.
 */
package com.galbedex.rcsdk.aicamera

enum class DayNightMode {
    /**
     * 白天
     */
    Day,

    /**
     * 夜晚
     */
    Night;
}
