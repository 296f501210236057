package com.galbedex.rcsdk.common.upgrade

import com.galbedex.rcsdk.common.error.SkyException

/**
 * 升级详细信息
 * @property progress 当前升级进度。
 * @property upgradeState 当前升级状态。
 * @property error 升级失败的异常。
 */
data class UpgradeInfo(
    private val progress: Int,
    private val upgradeState: UpgradeProgressState,
    private val error: SkyException?
) {
    /**
     * Properties are private, so these getters are the only read access; error may be null.
     */
    fun getProgress(): Int = progress

    fun getUpgradeState(): UpgradeProgressState = upgradeState

    fun getError(): SkyException? = error
}
