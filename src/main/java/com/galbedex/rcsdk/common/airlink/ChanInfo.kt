/*
 * Holds a channel count, an auto-mode flag and a frequency array. toString prints the array's
 * contents.
 */
package com.galbedex.rcsdk.common.airlink

class ChanInfo(var chanNum:Int,var autoMode:Boolean,var freq:LongArray) {
    override fun toString(): String {
        return "ChanInfo(chanNum=$chanNum, autoMode=$autoMode, freq=${freq.contentToString()})"
    }
}
