/*
 * Holds twelve H12 channel items, numbered 1 to 12 rather than from zero.
 */
package com.galbedex.rcsdk.common.remotecontroller

class H12ChannelSettings {
    val channels = Array(12) { index ->
        H12ChannelItem().apply {
            this.index = index + 1  // 默认从1开始
        }
    }
}
