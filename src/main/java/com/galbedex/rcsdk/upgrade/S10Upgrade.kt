/*
 * Runs a firmware upgrade of an S10 over a USB serial link: FirmwareUpgrader handles the protocol,
 * and this class moves bytes and reports stages. start checks its input and refuses to run unless
 * the state is IDLE. It then creates the upgrader and connects, and the connect callback starts
 * the upgrade. Outgoing frames go through onSend to UsbSerialConnectionFactory, and incoming data
 * is fed to onReceive. Finishing, a failed connect, a disconnect during a run, cancel, and an
 * error while an upgrader is current each call reset, which returns to IDLE and drops the channel
 * and upgrader.
 */
package com.galbedex.rcsdk.upgrade

import android.text.TextUtils
import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.error.BusyException
import com.galbedex.rcsdk.common.error.DisconnectException
import com.galbedex.rcsdk.common.error.ErrorCode
import com.galbedex.rcsdk.common.error.InvalidArgumentExecption
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.upgrade.ComponentType
import com.galbedex.rcsdk.common.upgrade.UpgradeInfo
import com.galbedex.rcsdk.common.upgrade.UpgradeProgressState
import com.galbedex.rcsdk.connection.UsbSerialConnectionFactory
import com.galbedex.rcsdk.connection.UsbSerialKey
import com.galbedex.rcsdk.log.Logger
import com.galbedex.rcsdk.upgrade2.FirmwareUpgrader
import java.io.File

/**
 *    desc   : S10升级器（基于USB串口）
 */
class S10Upgrade() : UpgradeComponent() {
    override val componentType: ComponentType = ComponentType.S10
    /**
     * Each accepted start sets this, and cancel and reset clear it.
     */
    private var upgrader: FirmwareUpgrader? = null
    private var channel: UsbSerialKey? = null
    private var deviceName: String? = null
    private var baudrate: Int? = null
    private var filePath = ""
    private val lock = Any()
    /**
     * Besides what is reported, this gates start: any value other than IDLE makes a new start fail
     * with BusyException.
     */
    private var state = UpgradeProgressState.IDLE
    private var lastConnectTime: Long = 0

    override fun start(filePath: String, args: Array<String>?, callback: CompletionCallback) {
        Logger.getDefault().debug("路径:${filePath}")
        val sourceFile = File(filePath)
        // This requires an existing regular file and at least two args: a USB-serial device name
        // and an integer baud rate.
        if (!sourceFile.exists() || !sourceFile.isFile || args == null || args.size < 2) {
            dispatchResult(callback, InvalidArgumentExecption())
            return
        }
        val deviceName = args[0]
        val baudrate = args[1].toIntOrNull()
        if (baudrate == null || TextUtils.isEmpty(deviceName)) {
            dispatchResult(callback, InvalidArgumentExecption())
            return
        }
        // The busy check and the INITIALIZING report happen under the same lock as reset. A second
        // start waits for the lock and then sees the state is no longer IDLE.
        synchronized(lock) {
            if (state != UpgradeProgressState.IDLE) {
                dispatchResult(callback, BusyException())
                return
            }
            this.deviceName = deviceName
            this.baudrate = baudrate
            this.filePath = filePath
            updateProgress(UpgradeProgressState.INITIALIZING)
            upgrader = FirmwareUpgrader()
            upgrader?.setListener(object : FirmwareUpgrader.UpgradeListener {
                override fun onVersion(name: String, ver: Int) {
                }

                override fun onReady() {
                    synchronized(lock) {
                        updateProgress(UpgradeProgressState.TRANSFERRING, progress = 0)
                    }
                }

                override fun onProgress(progress: Int) {
                    synchronized(lock) {
                        updateProgress(UpgradeProgressState.TRANSFERRING, progress = progress)
                    }
                }

                override fun onFinished() {
                    synchronized(lock) {
                        // The three stages are reported back to back, at 98, 99 and 100 percent,
                        // before reset reports IDLE.
                        updateProgress(UpgradeProgressState.TRANSFER_SUCCESS)
                        updateProgress(UpgradeProgressState.UPGRADING)
                        updateProgress(UpgradeProgressState.UPGRADE_SUCCESS)
                    }
                    reset()
                }

                override fun onSend(datas: ByteArray, flag: Int) {
                    channel?.let {
                        UsbSerialConnectionFactory.sendData(it, datas)
                        Logger.getDefault()
                            .debug("USB串口发送数据:${String(datas)}")
                    }
                }

                override fun onError(msg: String) {
                    // An upgrader already let go of (see reset) has no run left to fail.
                    if (upgrader == null) return
                    updateProgress(
                        UpgradeProgressState.TRANSFER_FAILED,
                        error = SkyException(ErrorCode.Upgrade_Transfer_Fail, msg)
                    )
                    reset()
                }
            })
            upgrader?.setFilePath(filePath)
            // The connect result arrives later through commListener: onConnectSuccess starts the
            // upgrade, and onConnectFail reports INITIALIZ_FAILED.
            channel = UsbSerialConnectionFactory.createKey(deviceName, baudrate)
            channel?.let {
                UsbSerialConnectionFactory.connect(it, commListener)
            }
            // Success here only means the run was accepted and the connect has begun. Progress and
            // failures come as UpgradeInfo.
            dispatchResult(callback, null)
        }
    }

    override fun cancel(): SkyException? {
        // upgrader is cleared before reset, so reset does not stop it again and onError ignores
        // any error that follows.
        upgrader?.stopUpgrade()
        upgrader = null
        reset()
        return null
    }

    private fun updateProgress(
        state: UpgradeProgressState,
        error: SkyException? = null,
        progress: Int = 0
    ) {
        // The state is stored before the percent is worked out, because calculatePercent maps from
        // this.state. With the order swapped, the new progress would be scaled by the previous
        // stage.
        this.state = state
        dispatchInfo(
            UpgradeInfo(calculatePercent(progress), state, error)
        )
    }

    /**
     * Maps a stage to an overall percent. Transfer progress 0..100 is scaled into 2..98: 0 gives
     * 2, 50 gives 50, and 33 gives 33.68, cut to 33. Failure stages and IDLE give 0.
     */
    private fun calculatePercent(progress: Int): Int {
        return when (state) {
            UpgradeProgressState.INITIALIZING -> 1
            UpgradeProgressState.TRANSFERRING -> (progress / 100f * 96 + 2).toInt()
            UpgradeProgressState.TRANSFER_SUCCESS -> 98
            UpgradeProgressState.UPGRADING -> 99
            UpgradeProgressState.UPGRADE_SUCCESS -> 100
            else -> {
                0
            }
        }
    }

    private fun reset() {
        synchronized(lock) {
            // Reporting IDLE lets the next start pass the busy check; a run already reset, e.g. by
            // the failure a cancel's stop reports, is not reported again. The listener is detached
            // so the old channel stops delivering.
            if (state != UpgradeProgressState.IDLE) updateProgress(UpgradeProgressState.IDLE)
            channel?.let {
                UsbSerialConnectionFactory.removeListener(it, commListener)
            }
            channel = null
            // A finished or failed upgrader is let go of, its resends stopped, so that the next
            // start's cancel finds nothing to stop.
            upgrader?.let { upgrader = null; it.stopUpgrade() }
        }
    }

    private val commListener = object : CommListener {
        override fun onConnectSuccess() {
            Logger.getDefault().debug("USB串口已连接")
            lastConnectTime = System.currentTimeMillis()
            // The transfer begins only once the serial port is connected.
            upgrader?.startUpgrade()
        }

        override fun onConnectFail(e: SkyException?) {
            Logger.getDefault().error("USB串口连接失败")
            updateProgress(UpgradeProgressState.INITIALIZ_FAILED, error = SkyException(ErrorCode.Upgrade_Connect_Fail, e))
            reset()
        }

        override fun onDisconnect() {
            Logger.getDefault().debug("USB串口断开连接")
            // A disconnect while idle is ignored, which avoids a second IDLE report after a
            // finished or failed run. One during a run fails it.
            if (synchronized(lock) { state } != UpgradeProgressState.IDLE){
                updateProgress(
                    UpgradeProgressState.TRANSFER_FAILED,
                    error = SkyException(ErrorCode.Upgrade_Transfer_Fail, DisconnectException())
                )
                reset()
            }
        }

        // Null reads are dropped, and bytes are fed to the upgrader only while one is current.
        override fun onReadData(data: ByteArray?) {
            data?.let {
                Logger.getDefault().debug("USB串口读到数据:${String(data)}")
                upgrader?.onReceive(data)
            }
        }
    }

}
