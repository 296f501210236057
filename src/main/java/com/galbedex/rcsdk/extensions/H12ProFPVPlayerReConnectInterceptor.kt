/*
 * Gates FPV player reconnects on air-link signal quality. After start, a KeyManager listener keeps
 * the latest KeySignalQuality value, and execReConnect allows a reconnect only while started and
 * while that value is at least 50.
 */
package com.galbedex.rcsdk.extensions

import com.galbedex.fpvplayer.ReConnectInterceptor
import com.galbedex.rcsdk.KeyManager
import com.galbedex.rcsdk.common.callback.KeyListener
import com.galbedex.rcsdk.key.AirLinkKey

/**
 * H12Pro FPV播放器 重连拦截器
 *
 * 判断当前无人机的信号质量是否足以重连
 */
class H12ProFPVPlayerReConnectInterceptor : ReConnectInterceptor {
    private val RECONNECT_SIGNAL_QUALITY: Int = 50
    private val listener: KeyListener<Int> =
        KeyListener { oldValue, newValue -> currSignalQuality = newValue!! }
    private var isStart: Boolean = false
    private var currSignalQuality: Int = 0

    override fun execReConnect(): Boolean {
        if (!isStart) {
            return false
        }
        // For example, 49 refuses and 50 allows; the last value stays after stop but is ignored
        // until start is called again.
        return currSignalQuality >= RECONNECT_SIGNAL_QUALITY
    }

    fun start() {
        isStart = true
        KeyManager.listen(AirLinkKey.KeySignalQuality, listener)
    }

    fun stop() {
        isStart = false
        KeyManager.cancelListen(listener)
    }
}
