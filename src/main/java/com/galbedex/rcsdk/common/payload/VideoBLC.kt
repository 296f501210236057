/*
 * Holds an area and strength pair that defaults to AUTO and 0; each Area carries an integer code
 * that valueOf maps back to the area.
 */
package com.galbedex.rcsdk.common.payload

data class VideoBLC(var area: Area = Area.AUTO, var strength: Int = 0) {
    enum class Area(val value: Int) {
        Unknown(-1),
        /**
         * 自动
         */
        AUTO(0),
        /**
         * 上
         */
        UP(1),
        /**
         * 下
         */
        DOWN(2),
        /**
         * 左
         */
        LEFT(3),
        /**
         * 右
         */
        RIGHT(4),
        /**
         * 中
         */
        CENTER(5);

        companion object {
            /**
             * Scans the values in order; any code without a match, such as 9, returns Unknown
             * instead of throwing.
             */
            fun valueOf(value: Int): Area {
                for (area in values()) {
                    if (area.value == value) {
                        return area
                    }
                }
                return Unknown
            }
        }
    }

}
