/*
 * Carried in a ChanValue to say which direction it sets.
 */
package com.galbedex.rcsdk.common.airlink

/**
 * 频点方向：上行(TX)、下行(RX)
 */
enum class ChanDir {
    TX, RX
}
