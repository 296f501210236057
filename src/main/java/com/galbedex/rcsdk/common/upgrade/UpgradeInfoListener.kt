package com.galbedex.rcsdk.common.upgrade

/**
 * 升级状态监听器。
 */
interface UpgradeInfoListener {
    /**
     * 当升级状态变更时调用。
     *
     * @param upgradeInfo 最新的升级信息。
     */
    fun onUpdated(upgradeInfo: UpgradeInfo)
}
