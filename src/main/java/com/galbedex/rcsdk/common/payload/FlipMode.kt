package com.galbedex.rcsdk.common.payload

import androidx.annotation.Keep

/**
 * 画面翻转模式
 */
@Keep
enum class FlipMode {
    UNKNOWN,
    /** 不翻转 */
    None,
    /** 水平翻转 */
    Horizontal,
    /** 垂直翻转 */
    Vertical,
    /** 水平且垂直翻转 */
    Horizontal_And_Vertical
}
