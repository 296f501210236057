/*
 * Starts offline firmware upgrades for three component types, each through its own upgrader held
 * in a private field of this singleton. It also forwards every upgrader's progress reports to one
 * shared listener list. A caller registers UpgradeInfoListener instances, then calls
 * startOfflineUpgrade with a type, parameters, a file path and a completion callback. The C10P_C12
 * and S10 upgraders are made once and reused, while the G12AIRLINK one is rebuilt whenever the
 * active connector's transmitter changes. Parameter errors and a missing transmitter go to the
 * callback through CallbackDispatcher instead of being thrown.
 */
package com.galbedex.rcsdk

import com.galbedex.rcsdk.async.CallbackDispatcher
import com.galbedex.rcsdk.async.ListenerRegistry
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.error.InvalidArgumentExecption
import com.galbedex.rcsdk.common.error.NotSupportedException
import com.galbedex.rcsdk.common.upgrade.ComponentType
import com.galbedex.rcsdk.common.upgrade.UpgradeInfo
import com.galbedex.rcsdk.common.upgrade.UpgradeInfoListener
import com.galbedex.rcsdk.common.upgrade.UpgradeParam
import com.galbedex.rcsdk.connection2.RcConnector
import com.galbedex.rcsdk.log.Logger
import com.galbedex.rcsdk.upgrade.FirmwareUpgrader
import com.galbedex.rcsdk.upgrade.G12AirLinkUpgrade
import com.galbedex.rcsdk.upgrade.S10Upgrade
import java.util.Collections

object UpgradeManager {

    /**
     * Shared by all three upgraders: each forwards its progress updates to every listener
     * registered here, going through a copy so that listeners may be added or removed meanwhile.
     */
    internal val upgradeInfoListeners: MutableList<UpgradeInfoListener> =
        Collections.synchronizedList(mutableListOf<UpgradeInfoListener>())
    /**
     * Upgrader for ComponentType.C10P_C12, made on the first request and reused for later ones.
     */
    private var t31Upgrade: FirmwareUpgrader? = null
    private var usbUpgrade: S10Upgrade? = null
    /**
     * Upgrader for ComponentType.G12AIRLINK, compared by identity with the current transmitter
     * before each use.
     */
    private var aR8030Upgrade: G12AirLinkUpgrade? = null

    /**
     * A listener already in the list is skipped, so it gets each update once rather than once per
     * registration.
     */
    fun addUpgradeInfoListener(listener: UpgradeInfoListener) {
        if (upgradeInfoListeners.contains(listener))
            return
        upgradeInfoListeners.add(listener)
    }

    fun removeUpgradeInfoListener(listener: UpgradeInfoListener) {
        upgradeInfoListeners.remove(listener)
    }

    /**
     * Synchronized on the object, so two calls cannot create an upgrader twice or interleave one
     * upgrader's cancel and start. For any type other than the three handled, the empty else
     * branch runs and this method does not invoke the callback.
     */
    @Synchronized
    fun startOfflineUpgrade(
        type: ComponentType,
        param: UpgradeParam,
        filePath: String,
        callback: CompletionCallback
    ) {
        when (type) {
            ComponentType.C10P_C12 -> {
                if (t31Upgrade == null) {
                    // Created before the parameters are checked, so even a rejected request leaves
                    // the upgrader in place for the next call.
                    t31Upgrade = FirmwareUpgrader().apply {
                        infoListener = object : UpgradeInfoListener {
                            override fun onUpdated(upgradeInfo: UpgradeInfo) {
                                Logger.getDefault().debug("更新进度 $upgradeInfo")
                                upgradeInfoListeners.toTypedArray().forEach {
                                    it.onUpdated(upgradeInfo)
                                }
                            }

                        }
                    }
                }
                // A missing parameter block or a null ip is reported as InvalidArgumentExecption,
                // and the method returns before cancel, so a run already in progress keeps going.
                if (param.c10Pc12UpgradeParam == null) {
                    CallbackDispatcher.post {
                        callback.onResult(InvalidArgumentExecption())
                    }
                    return
                }
                if (param.c10Pc12UpgradeParam?.ip == null) {
                    CallbackDispatcher.post {
                        callback.onResult(InvalidArgumentExecption("IP cannot null"))
                    }
                    return
                }
                // Stops any earlier run on this reused upgrader before the new start.
                t31Upgrade?.cancel()
                // Argument order is the upgrade port, the ip, the upgrade port again, the FTP
                // port, the user and the password. Then come the filename, which becomes an empty
                // string when null, and a fixed "5000".
                t31Upgrade?.start(
                    filePath,
                    arrayOf(
                        RcConstants.upgradePort.toString(),
                        param.c10Pc12UpgradeParam?.ip.toString(),
                        RcConstants.upgradePort.toString(),
                        RcConstants.ftpPort.toString(),
                        RcConstants.rootUser,
                        RcConstants.ftpPassword,
                        param.c10Pc12UpgradeParam?.filename ?: "",
                        "5000"
                    ), callback
                )
            }

            ComponentType.S10 -> {
                if (usbUpgrade == null) {
                    usbUpgrade = S10Upgrade().apply {
                        infoListener = object : UpgradeInfoListener {
                            override fun onUpdated(upgradeInfo: UpgradeInfo) {
                                Logger.getDefault().debug("更新进度 $upgradeInfo")
                                upgradeInfoListeners.toTypedArray().forEach {
                                    it.onUpdated(upgradeInfo)
                                }
                            }

                        }
                    }
                }
                // This branch does not read param, so nothing is validated here, and the prior run
                // is cancelled before starting.
                usbUpgrade?.cancel()
                usbUpgrade?.start(
                    filePath,
                    arrayOf("0", "115200"),
                    callback
                )
            }

            ComponentType.G12AIRLINK -> {
                // The safe cast yields null when the active link is not an RcConnector, which
                // leads to the NotSupportedException branch just as a null transmitter does.
                val airLinkManager =
                    (ListenerRegistry.activeLink as? RcConnector)?.imageTransmitter
                if (airLinkManager != null) {
                    // Bound to the current transmitter; a reconnect makes a new one, so the
                    // upgrader is made again for it.
                    if (aR8030Upgrade == null || aR8030Upgrade?.airLink !== airLinkManager) {
                        aR8030Upgrade = G12AirLinkUpgrade(airLinkManager).apply {
                            infoListener = object : UpgradeInfoListener {
                                override fun onUpdated(upgradeInfo: UpgradeInfo) {
                                    Logger.getDefault().debug("更新进度 $upgradeInfo")
                                    upgradeInfoListeners.toTypedArray().forEach {
                                        it.onUpdated(upgradeInfo)
                                    }
                                }

                            }
                        }
                    }
                    if (param.g12AIRLINKUpgradeParam == null) {
                        CallbackDispatcher.post {
                            callback.onResult(InvalidArgumentExecption())
                        }
                        return
                    }
                    // A null flag counts as false, so start receives "0", and only an explicit
                    // true gives "1".
                    val isRemote = param.g12AIRLINKUpgradeParam?.isRemote == true
                    aR8030Upgrade?.start(filePath, arrayOf(if (isRemote) "1" else "0"), callback)
                } else {
                    CallbackDispatcher.post {
                        callback.onResult(NotSupportedException())
                    }
                }
            }

            else -> {}
        }


    }
}
