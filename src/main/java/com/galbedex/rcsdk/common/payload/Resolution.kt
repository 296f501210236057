/*
 * Maps the string codes used for video resolution to enum constants, with value holding each
 * constant's code.
 */
package com.galbedex.rcsdk.common.payload

import androidx.annotation.Keep

@Keep
enum class Resolution(val value: String) {
    UNKNOWN("-1"),
    R_720P("0"),
    R_1080P("1"),
    R_2K("2"),
    R_4K("3");

    companion object {
        /**
         * Any code other than "0" to "3", including null and "-1", yields UNKNOWN.
         */
        fun find(value: String?): Resolution {
            return when (value) {
                "0" -> R_720P
                "1" -> R_1080P
                "2" -> R_2K
                "3" -> R_4K
                else -> UNKNOWN
            }
        }
    }
}
