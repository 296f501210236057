/*
 * Drives a G12 air-link OTA upgrade through AirLinkManager and reports each stage as UpgradeInfo.
 * start reads the remote flag and reports INITIALIZING then TRANSFERRING. For a remote target it
 * calls setFrameChange with true before the OTA begins. The completion callback of startOtaUpgrade
 * records how the transfer ended and answers the caller, and the AR8030 listener carries the later
 * stages. The state field, written by updateProgress, decides which listener events get reported.
 */
package com.galbedex.rcsdk.upgrade

import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.error.ErrorException
import com.galbedex.rcsdk.common.error.InvalidArgumentExecption
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.upgrade.ComponentType
import com.galbedex.rcsdk.common.upgrade.UpgradeInfo
import com.galbedex.rcsdk.common.upgrade.UpgradeProgressState
import com.galbedex.rcsdk.connection2.AirLinkManager
import com.galbedex.rcsdk.internal.product.ar8030.AR8030OTAUpgradeListener

/**
 *    desc   : G12链路升级器
 */
class G12AirLinkUpgrade(val airLink: AirLinkManager) : UpgradeComponent() {

    private var state = UpgradeProgressState.IDLE

    override val componentType: ComponentType = ComponentType.G12AIRLINK
    /**
     * args[0] equal to "1" means remote, and any other value means local. A null args or an empty
     * array throws inside the try, becomes null, and is rejected as an invalid argument.
     */
    override fun start(filePath: String, args: Array<String>?, callback: CompletionCallback) {
        val isRemote = try {
            args!![0] == "1"
        } catch (e: Exception) {
            null
        }
        if (isRemote == null) {
            dispatchResult(callback, InvalidArgumentExecption("G12AirLink isRemote"))
            return
        }

        updateProgress(UpgradeProgressState.INITIALIZING)
        updateProgress(UpgradeProgressState.TRANSFERRING)
        if (isRemote) {
            // For a remote target, the OTA starts only once the frame change calls back.
            airLink.setFrameChange(isRemote, true) {
                startOtaUpgrade(isRemote, filePath, callback)
            }
        } else {
            startOtaUpgrade(isRemote, filePath, callback)
        }
    }

    override fun cancel(): SkyException? {
        return null
    }

    private fun startOtaUpgrade(
        isRemote: Boolean,
        filePath: String,
        callback: CompletionCallback
    ) {
        airLink.startOtaUpgrade(
            isRemote,
            filePath,
            {
                // The caller's callback answers at the end of the transfer, not of the upgrade,
                // and the upgrade's outcome arrives only as UpgradeInfo.
                if (it == null) {
                    updateProgress(UpgradeProgressState.TRANSFER_SUCCESS)
                } else {
                    updateProgress(UpgradeProgressState.TRANSFER_FAILED, it)
                }
                dispatchResult(callback, it)
            },
            object : AR8030OTAUpgradeListener {
                override fun onOTAUpgradeStart() {
                    // UPGRADING is reported only after a successful transfer, so a start event
                    // after a failed transfer changes nothing.
                    if (state == UpgradeProgressState.TRANSFER_SUCCESS) {
                        updateProgress(UpgradeProgressState.UPGRADING)
                    }
                }

                override fun onOTAUpgradeProgress(progress: Int) {
                    if (state == UpgradeProgressState.TRANSFER_SUCCESS || state == UpgradeProgressState.UPGRADING) {
                        updateProgress(UpgradeProgressState.UPGRADING, progress = progress)
                    }
                }

                // A negative value is failure, and zero or above goes to finishOtaUpgrade. A
                // remote failure first calls setFrameChange with false, then reports
                // UPGRADE_FAILED with a plain ErrorException and returns to IDLE.
                override fun onOTAUpgradeEnd(success: Int) {
                    if (success < 0) {
                        if (isRemote) {
                            airLink.setFrameChange(isRemote, false) {
                                updateProgress(
                                    UpgradeProgressState.UPGRADE_FAILED,
                                    error = ErrorException()
                                )
                                updateProgress(UpgradeProgressState.IDLE)
                            }
                        } else {
                            updateProgress(
                                UpgradeProgressState.UPGRADE_FAILED,
                                error = ErrorException()
                            )
                            updateProgress(UpgradeProgressState.IDLE)
                        }
                    } else {
                        // Success is reported at 100 only after finishOtaUpgrade calls back, and
                        // IDLE follows it.
                        airLink.finishOtaUpgrade(isRemote) {
                            updateProgress(
                                UpgradeProgressState.UPGRADE_SUCCESS,
                                progress = 100
                            )
                            updateProgress(UpgradeProgressState.IDLE)
                        }
                    }
                }

            }
        )
    }

    // 更新并分发升级进度信息
    private fun updateProgress(
        state: UpgradeProgressState,
        error: SkyException? = null,
        progress: Int = 0
    ) {
        // The state is stored before dispatch, so the listener checks above compare against the
        // last stage reported. progress defaults to 0.
        this.state = state
        dispatchInfo(
            UpgradeInfo(progress, state, error)
        )
    }
}
