/*
 * Channel item extended with an ooc field, default 0, which toString also prints.
 */
package com.galbedex.rcsdk.common.remotecontroller

class H12ChannelItem : ChannelItem() {
    var ooc = 0     //油门失控保护设置

    override fun toString(): String {
        return "H12ChannelItem(index=$index, mapping=$mapping, min=$min, middle=$middle, max=$max, reverse=$reverse, ooc=$ooc)"
    }


}
