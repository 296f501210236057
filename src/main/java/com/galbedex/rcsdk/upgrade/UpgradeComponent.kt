/*
 * Supplies the listener field and two helpers that hand progress reports and results to
 * CallbackDispatcher.post, so subclasses report through these methods.
 */
package com.galbedex.rcsdk.upgrade

import com.galbedex.rcsdk.async.CallbackDispatcher
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.upgrade.UpgradeInfo
import com.galbedex.rcsdk.common.upgrade.UpgradeInfoListener

/**
 *    desc   : 可升级组件的抽象基类，提供通用的升级进度上报与回调能力
 */
abstract class UpgradeComponent : Upgradable {

    override var infoListener: UpgradeInfoListener? = null

    /**
     * 向 infoListener 分发升级进度信息
     */
    fun dispatchInfo(upgradeInfo: UpgradeInfo) {
        // The listener is read when dispatchInfo is called, not when the posted block runs. With
        // none set, a block that does nothing is still posted.
        infoListener.let {
            CallbackDispatcher.post {
                it?.onUpdated(upgradeInfo)
            }
        }
    }

    /**
     * 向调用方分发升级结果
     */
    fun dispatchResult(callback: CompletionCallback, error: SkyException?) {
        CallbackDispatcher.post {
            callback.onResult(error)
        }
    }
}
