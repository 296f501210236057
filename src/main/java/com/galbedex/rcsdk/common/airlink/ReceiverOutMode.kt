/*
 * Maps receiver output-mode codes to constants: find returns SBUS, PPM or CBUS for codes 0, 1 and
 * 2, and UNKNOWN for anything else, including -1.
 */
package com.galbedex.rcsdk.common.airlink

enum class ReceiverOutMode(val value: Int) {
    UNKNOWN(-1),
    /*SBUS信号*/
    SBUS(0),
    /*PPM信号*/
    PPM(1),
    /*CH信道值*/
    CBUS(2);

    companion object {
        fun find(value: Int): ReceiverOutMode {
            return when (value) {
                0 -> SBUS
                1 -> PPM
                2 -> CBUS
                else -> UNKNOWN
            }
        }
    }
}
