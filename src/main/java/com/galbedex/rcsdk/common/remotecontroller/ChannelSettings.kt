/*
 * Holds sixteen channel items, numbered 1 to 16 rather than from zero.
 */
package com.galbedex.rcsdk.common.remotecontroller

class ChannelSettings {
    val channels = Array(16) { index ->
        ChannelItem().apply {
            this.index = index + 1  // 默认从1开始
        }
    }
}
