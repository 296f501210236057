/*
 * Pairs a channel direction with a channel index and gives a readable toString.
 */
package com.galbedex.rcsdk.common.airlink

class ChanValue(var chanDir: ChanDir,var chanIndex:Int) {
    override fun toString(): String {
        return "ChanValue(chanDir=$chanDir, chanIndex=$chanIndex)"
    }
}
