/*
 * Mutable settings for one channel. Every field starts at 0 or false, the class is open for
 * subclassing, and toString prints all six fields.
 */
package com.galbedex.rcsdk.common.remotecontroller

/**
 * 遥控器单个通道设置
 */
open class ChannelItem {
    var index = 0       //通道号，从1开始
    var mapping = 0     //映射
    var min = 0         //最小值
    var middle = 0      //中位值
    var max = 0         //最大值
    var reverse = false //反向

    override fun toString(): String {
        return "ChannelItem(index=$index, mapping=$mapping, min=$min, middle=$middle, max=$max, reverse=$reverse)"
    }
}
