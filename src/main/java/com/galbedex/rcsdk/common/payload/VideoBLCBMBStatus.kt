package com.galbedex.rcsdk.common.payload

/**
 * Which of BLC and BMB is on; the two exclude each other, and NONE has both off.
 */
enum class VideoBLCBMBStatus {
    BLC,
    BMB,
    NONE
}
