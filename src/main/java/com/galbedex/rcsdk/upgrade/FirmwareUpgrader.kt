/*
 * Runs one firmware upgrade at a time: it uploads a local package over FTP, then drives the device
 * through text commands on a UDP control channel and, optionally, a UDP data channel. start()
 * checks the arguments, creates the UDP keys and connects them. The control listener's connect
 * callback queues transferFirmware(), which uploads the package and sends AT+UPGRADE with the
 * file's MD5. Replies go to handleAtResponse() and handleInfoResponse(), which move `stage` from
 * WAIT_AT_UPGRADE to WAIT_AT_INFO and then check the reported version. tick() enforces the reply
 * timeout, and cleanup() resets the shared state that is guarded by `lock`.
 */
package com.galbedex.rcsdk.upgrade

import android.text.TextUtils
import com.galbedex.rcsdk.async.ListenerPoller
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.async.TickListener
import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.error.BusyException
import com.galbedex.rcsdk.common.error.ErrorCode
import com.galbedex.rcsdk.common.error.ErrorException
import com.galbedex.rcsdk.common.error.InvalidArgumentExecption
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.upgrade.ComponentType
import com.galbedex.rcsdk.common.upgrade.UpgradeInfo
import com.galbedex.rcsdk.common.upgrade.UpgradeProgressState
import com.galbedex.rcsdk.connection.UdpConnectionFactory
import com.galbedex.rcsdk.connection.UdpKey
import com.galbedex.rcsdk.log.FileHashes
import com.galbedex.rcsdk.log.Logger
import com.galbedex.rcsdk.log.ZipUtils
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPReply
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 只适用C10P, C12
 * 通过FTP上传固件后, 下发指令: AT+UPGRADE/[文件MD5]/[文件名]
 */
class FirmwareUpgrader : UpgradeComponent(), TickListener {
    /**
     * When true, log() writes received UDP messages at error level; otherwise they are dropped.
     */
    var debugLog = false
    private val firmwareDir = "/mnt/mtd/upgrade"
    /**
     * Bounds both the upload loop and the later listing check. Each upload attempt tries passive
     * mode and then active mode, so up to 6 storeFile calls can be made.
     */
    private val maxRetries = 3
    /**
     * Name used both on the FTP server and in the AT+UPGRADE command. start() resets it each
     * session to extraArgs[6], or to the default when that is empty.
     */
    private var remoteFileName = RcConstants.upgradeFileName
    /**
     * Name of the zip entry whose content is read as the expected version string.
     */
    private val versionFileName = "version"

    /**
     * Records which reply the session is waiting for; in IDLE both reply handlers return without
     * acting.
     */
    private enum class UpgradeStage {
        IDLE,            // 未触发升级
        WAIT_AT_UPGRADE, // 已发 AT+UPGRADE，等待 OK
        WAIT_AT_INFO     // 等待 AT+INFO 或 #TP...VER 的回复
    }

    /**
     * Thread that sends `cmd` to `key` about once per second until shutdown() is called.
     */
    private class CommandRepeater(private val key: UdpKey, private val cmd: String) : Thread() {
        // Set from the start, so a shutdown that comes before run() begins still ends the loop.
        @Volatile
        private var running = true
        /**
         * Used only for the timed wait, so shutdown() can wake the thread at once instead of
         * waiting out the second.
         */
        private val lock = java.lang.Object()

        /**
         * Exceptions from sending or waiting are swallowed, so only the `running` flag ends the
         * loop.
         */
        override fun run() {
            super.run()
            while (running) {
                try {
                    UdpConnectionFactory.sendData(
                        key, cmd.toByteArray(Charsets.UTF_8)
                    )
                    synchronized(lock) {
                        // The 1000 ms wait sets the resend interval; notifyAll() from shutdown()
                        // cuts it short.
                        lock.wait(1000)
                    }
                } catch (_: Exception) {
                }
            }
        }

        /**
         * Clears the flag, wakes the wait and joins. If the join throws, for example because the
         * calling thread is interrupted, it interrupts the repeater instead.
         */
        fun shutdown() {
            running = false
            try {
                synchronized(lock) { lock.notifyAll() }
                this.join()
            } catch (_: Exception) {
                try {
                    this.interrupt()
                } catch (_: Exception) {
                }
            }
        }
    }


    // 与升级相关的固定参数
    private var bindPort: Int = 0
    /**
     * The connection fields are written by start() under `lock` and read by transferFirmware() on
     * the executor.
     */
    private var ftpHost: String = ""
    private var remotePort: Int = 0
    private var dataPort: Int = 0
    private var ftpPort: Int = 0
    private var ftpUser: String = ""
    private var ftpPassword: String = ""
    private var filePath: String = ""

    // 升级过程中使用的 UDP Key
    private var controlKey: UdpKey? = null //控制
    /**
     * Created only when start() gets a positive data port.
     */
    private var dataKey: UdpKey? = null //数据
    /**
     * Set by transferFirmware() and logged out and disconnected by cleanup().
     */
    private var ftpClient: FTPClient? = null

    /**
     * Any value other than IDLE makes start() answer with BusyException. It also selects the
     * percentage sent with each update.
     */
    private var progressState: UpgradeProgressState = UpgradeProgressState.IDLE

    // 升级请求发送并进入等待阶段
    private var stage: UpgradeStage = UpgradeStage.IDLE
    /**
     * Guards `stage`, the progressState checks, the UDP keys and the start timestamp shared with
     * tick().
     */
    private val lock = Any()
    /**
     * A single thread runs the upload and both reply handlers in submission order. Replies that
     * arrive during the upload or the 30 s wait in handleAtResponse() stay queued until it is
     * free.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private var controlRepeater: CommandRepeater? = null //重发指令
    private var dataRepeater: CommandRepeater? = null //重发指令
    /**
     * Set just before AT+UPGRADE is sent; tick() fails the session if no answer arrives within
     * 5000 ms of it.
     */
    private var upgradeStartTime = 0L //AT+UPGRADE
    /**
     * Set once AT+UPGRADE is acknowledged; cancel() compares against it.
     */
    private var upgradingStartTime = 0L //开始升级时间
    /**
     * Expected version text. When empty, any version reply counts as success.
     */
    private var versionInfo = ""

    override val componentType: ComponentType = ComponentType.C10P_C12

    /**
     * Stores the state and dispatches it with the matching percentage; for example TRANSFERRING
     * gives 40. Failure states carry `error`.
     */
    private fun updateState(state: UpgradeProgressState, error: SkyException? = null) {
        this.progressState = state
        dispatchInfo(UpgradeInfo(progressPercent(), progressState, error))
    }

    private val controlListener = object : CommListener {
        override fun onConnectSuccess() {
            // The upload runs on the executor, so the connection callback's thread is not blocked
            // by FTP I/O.
            executor.execute { transferFirmware(this@FirmwareUpgrader) }
        }

        override fun onConnectFail(error: SkyException?) {
            updateState(
                UpgradeProgressState.INITIALIZ_FAILED,
                SkyException(ErrorCode.Upgrade_Connect_Fail, error)
            )
            cleanup()
        }

        // Only an active session is cleaned up, so a disconnect after cleanup() does not send a
        // second IDLE update.
        override fun onDisconnect() {
            val shouldCleanup: Boolean
            synchronized(lock) {
                shouldCleanup = this@FirmwareUpgrader.progressState != UpgradeProgressState.IDLE
            }
            if (shouldCleanup) {
                cleanup()
            }
        }

        // Replies are decoded as UTF-8 and handled on the executor in arrival order.
        override fun onReadData(data: ByteArray?) {
            data ?: return
            val msg = String(data, Charsets.UTF_8)
            log("升级固件(T31)->收到数据:$msg")
            executor.execute { handleAtResponse(this@FirmwareUpgrader, msg) }
        }
    }

    /**
     * Only replies matter on the data channel; its connection events are ignored.
     */
    private val dataListener = object : CommListener {
        override fun onConnectSuccess() {
        }

        override fun onConnectFail(error: SkyException?) {
        }

        override fun onDisconnect() {
        }

        override fun onReadData(data: ByteArray?) {
            data ?: return
            val msg = String(data, Charsets.UTF_8)
            log("升级固件(T31)->收到数据2:$msg")
            executor.execute { handleInfoResponse(this@FirmwareUpgrader, msg) }
        }
    }

    /**
     * Works in three phases: connect and log in, upload with retries, then compute the MD5 and
     * send AT+UPGRADE. A failure in any phase dispatches a failure state and calls cleanup().
     */
    private fun transferFirmware(upgrader: FirmwareUpgrader) {
        Logger.getDefault().debug("准备连接FTP")
        val ftpClient = FTPClient()
        upgrader.ftpClient = ftpClient

        try {
            // Socket, connect and data timeouts are each 10000 ms, so a silent server fails the
            // phase instead of hanging the executor.
            ftpClient.defaultTimeout = 10000
            ftpClient.connectTimeout = 10000
            ftpClient.setDataTimeout(10000)
            ftpClient.connect(upgrader.ftpHost, upgrader.ftpPort)
            ftpClient.login(upgrader.ftpUser, upgrader.ftpPassword)
            // Turning off remote verification allows data connections from an address other than
            // the control host, and EPSV is used for passive mode even over IPv4.
            ftpClient.isRemoteVerificationEnabled = false
            ftpClient.setUseEPSVwithIPv4(true)
            // The reply code checked here is the one from the last command sent. Anything that is
            // not a positive completion is thrown and reported as INITIALIZ_FAILED.
            val replyCode = ftpClient.replyCode
            if (!FTPReply.isPositiveCompletion(replyCode)) {
                throw Exception("无法连接到ftp服务器，错误码为：$replyCode")
            }
        } catch (e: Exception) {
            Logger.getDefault().logException(e)
            updateState(
                UpgradeProgressState.INITIALIZ_FAILED,
                SkyException(ErrorCode.Upgrade_Connect_Fail, e)
            )
            cleanup()
            return
        }

        // One stream is reused across attempts: it is closed before each reopen and again in the
        // finally block.
        var fis: FileInputStream? = null
        try {
            updateState(UpgradeProgressState.TRANSFERRING)

            var storeSuccess = false
            var lastUploadError: Exception? = null
            var attempt = 0

            // 先用被动模式上传，失败再用主动模式
            while (!storeSuccess && attempt < maxRetries) {
                attempt++
                try {
                    fis?.close()
                } catch (_: Exception) {
                }
                // Reset on each attempt, so only the latest passive exception can remain.
                lastUploadError = null
                try {
                    val file = File(upgrader.filePath)
                    fis = FileInputStream(file)
                    ftpClient.enterLocalPassiveMode()
                    // Any remote file with the same name is deleted before storing.
                    val files = ftpClient.listFiles()
                    for (file in files) {
                        if (file.name == upgrader.remoteFileName) {
                            ftpClient.deleteFile(file.name)
                        }
                    }
                    ftpClient.enterLocalPassiveMode()
                    ftpClient.setControlEncoding("utf-8")
                    ftpClient.setFileType(FTP.BINARY_FILE_TYPE)
                    // 开始传输数据
                    storeSuccess = ftpClient.storeFile(upgrader.remoteFileName, fis)
                } catch (e: Exception) {
                    lastUploadError = e
                }
                if (!storeSuccess) {
                    try {
                        fis?.close()
                    } catch (_: Exception) {
                    }
                    try {
                        val file = File(upgrader.filePath)
                        fis = FileInputStream(file)
                        ftpClient.enterLocalActiveMode()
                        val files = ftpClient.listFiles()
                        for (file in files) {
                            if (file.name == upgrader.remoteFileName) {
                                ftpClient.deleteFile(file.name)
                            }
                        }
                        ftpClient.enterLocalActiveMode()
                        ftpClient.setControlEncoding("utf-8")
                        ftpClient.setFileType(FTP.BINARY_FILE_TYPE)
                        // 开始传输数据
                        storeSuccess = ftpClient.storeFile(upgrader.remoteFileName, fis)
                        // Cleared whenever the active storeFile returns, even with false. An error
                        // therefore survives only when both the passive and the active paths
                        // threw.
                        lastUploadError = null
                    } catch (_: Exception) {
                    }
                }
            }
            // The file may have arrived even though the transfer reported an error. The server is
            // listed in both modes up to maxRetries times, and the upload counts as successful if
            // the name appears; otherwise the last error is rethrown and reported as
            // TRANSFER_FAILED.
            if (lastUploadError != null) {
                // 失败时再次校验文件是否存在
                var foundOnServer = false
                var listRetry = 0
                while (listRetry < maxRetries && !foundOnServer) {
                    listRetry++
                    try {
                        ftpClient.enterLocalPassiveMode()
                        // 1.列出文件
                        val fileExists =
                            ftpClient.listFiles().any { it.name == upgrader.remoteFileName }
                        if (fileExists) {
                            foundOnServer = true
                        }
                    } catch (e: Exception) {
                        Logger.getDefault().debug("LIST ERR:$e")
                    }
                    try {
                        ftpClient.enterLocalActiveMode()
                        // 1.列出文件
                        val fileExists =
                            ftpClient.listFiles().any { it.name == upgrader.remoteFileName }
                        if (fileExists) {
                            foundOnServer = true
                        }
                    } catch (e: Exception) {
                        Logger.getDefault().debug("LIST ERR:$e")
                    }
                }
                if (!foundOnServer) {
                    Logger.getDefault().debug("LIST : File not found ${upgrader.remoteFileName}")
                    throw lastUploadError
                }
                storeSuccess = true
            }

            // Reached when no exception remains but no store returned true, for example when every
            // storeFile call returned false.
            if (!storeSuccess) {
                updateState(
                    UpgradeProgressState.TRANSFER_FAILED,
                    SkyException(ErrorCode.Upgrade_Transfer_Fail, "Failed to upload firmware")
                )
                cleanup()
                return
            }

            updateState(UpgradeProgressState.TRANSFER_SUCCESS)
        } catch (e: Exception) {
            updateState(
                UpgradeProgressState.TRANSFER_FAILED,
                SkyException(ErrorCode.Upgrade_Transfer_Fail, e)
            )
            cleanup()
            return
        } finally {
            // Runs on every exit, including the early returns above.
            try {
                fis?.close()
            } catch (_: Exception) {
            }
        }

        // 等待1秒
        try {
            Thread.sleep(1000)
        } catch (_: Exception) {
        }
        // 计算MD5并下发 AT+UPGRADE
        try {
            // Throws if cleanup() already ran; the catch below turns that into UPGRADE_FAILED.
            val channel = upgrader.controlKey!!
            val zipfile = File(upgrader.filePath)
            val sign = FileHashes.md5(zipfile)
            // An empty hash aborts before any command is sent.
            if (TextUtils.isEmpty(sign)) throw Exception("md5 is null")

            // The stage is set before sending, so tick() starts the 5 s timeout here, and that
            // time includes reading the zip below.
            synchronized(upgrader.lock) {
                stage = UpgradeStage.WAIT_AT_UPGRADE
                upgradeStartTime = System.currentTimeMillis()

                // Falls back to the first entry name starting with "V" or "v"; for an entry
                // "V1.2.bin", replies must then contain "V1.2.bin".
                versionInfo = ZipUtils.readZipEntry(upgrader.filePath, versionFileName)
                // 如果没找到，就枚举所有条目，找第一个以 "V" 开头的
                if (TextUtils.isEmpty(versionInfo)) {
                    val entries: List<String> = ZipUtils.listZipEntries(upgrader.filePath)
                    for (entry in entries) {
                        if (entry.startsWith("V", ignoreCase = true)) {
                            versionInfo = entry
                            break
                        }
                    }
                }
            }
            // 发送 AT+UPGRADE 指令
            // 用法: AT+UPGRADE/[文件MD5]/[文件名]
            val cmd = "AT+UPGRADE/$sign/${upgrader.remoteFileName}\r\n"
            val cmdBytes = cmd.toByteArray(Charsets.UTF_8)

            // 通过控制通道下发升级命令
            UdpConnectionFactory.sendData(channel, cmdBytes)
        } catch (e: Exception) {
            updateState(
                UpgradeProgressState.UPGRADE_FAILED,
                SkyException(ErrorCode.Upgrade_Error, e)
            )
            cleanup()
        }
    }

    /**
     * Decides the next step under `lock`, then acts outside it. nextStep covers the AT+UPGRADE
     * answer and infoResult covers the AT+INFO answer; only one of them can be non-zero per call.
     */
    private fun handleAtResponse(upgrader: FirmwareUpgrader, msg: String) {
        var nextStep = 0
        var infoResult = 0
        synchronized(upgrader.lock) {
            val currentStage = upgrader.stage
            if (currentStage == UpgradeStage.IDLE) return

            // 1.1 等待 AT+UPGRADE 返回阶段
            if (currentStage == UpgradeStage.WAIT_AT_UPGRADE) {
                // Messages without "AT+UPGRADE" are ignored in this stage. An echo containing "OK"
                // anywhere succeeds; any other echo, such as "AT+UPGRADE ERROR", fails.
                if (msg.contains("AT+UPGRADE", ignoreCase = true)) {
                    if (msg.contains("OK", ignoreCase = true)) {
                        // 升级流程启动成功，进入等待 AT+INFO 阶段
                        nextStep = 1
                        upgrader.stage = UpgradeStage.WAIT_AT_INFO
                    } else {
                        // 明确返回错误
                        nextStep = -1
                        // 重置状态
                        upgrader.stage = UpgradeStage.IDLE
                    }
                }
            } // 1.2 等待 AT+INFO 返回阶段
            else if (currentStage == UpgradeStage.WAIT_AT_INFO) {
                // An AT+INFO reply fails at once unless versionInfo is empty or appears in it,
                // ignoring case; the code does not wait for a later reply.
                if (msg.contains("AT+INFO", ignoreCase = true)) {
                    val version = upgrader.versionInfo
                    infoResult = if ((TextUtils.isEmpty(version) || msg.contains(
                            version,
                            ignoreCase = true
                        ))
                    ) {
                        1
                    } else {
                        -1
                    }
                }
            }
        }
        try {
            when (nextStep) {
                1 -> {
                    updateState(UpgradeProgressState.UPGRADING)
                    // Recorded after the UPGRADING update, so the 120000 ms cancel window counts
                    // from here.
                    upgradingStartTime = System.currentTimeMillis()
                    // 等待30秒
                    try {
                        // This blocks the executor, so replies received during the wait are
                        // handled only afterwards.
                        Thread.sleep(30000)
                    } catch (_: Exception) {
                    }
                    // A session cleaned up during the wait, e.g. by a disconnect, has nothing left
                    // to poll; its keys may already belong to a newer session.
                    if (synchronized(upgrader.lock) { upgrader.stage } != UpgradeStage.WAIT_AT_INFO) return

                    // Any earlier repeater is stopped first, so only one thread polls each
                    // channel.
                    controlRepeater?.shutdown()
                    // AT+INFO
                    val c = controlKey!!
                    // AT+INFO is resent every second until cleanup() shuts the repeater down.
                    controlRepeater = CommandRepeater(c, "AT+INFO\r\n")
                    controlRepeater?.start()

                    // AT+INFO #TPUD2rVER0051
                    val d = dataKey
                    // The data channel is polled only when start() created a data key.
                    if (d != null) {
                        dataRepeater?.shutdown()
                        dataRepeater =
                            CommandRepeater(d, "#TPUD2rVER0051\r\n")
                        dataRepeater?.start()
                    }
                }

                -1 -> {
                    // The reply text becomes the message of the error reported with
                    // Upgrade_Response_NO.
                    throw Exception(msg)
                }

                else -> {}
            }
        } catch (e: Exception) {
            updateState(
                UpgradeProgressState.UPGRADE_FAILED,
                SkyException(ErrorCode.Upgrade_Response_NO, e)
            )
            cleanup()
            return
        }
        try {
            when (infoResult) {
                1 -> {
                    // After success, cleanup() follows at once, so listeners see UPGRADE_SUCCESS
                    // and then IDLE with 0 percent.
                    updateState(UpgradeProgressState.UPGRADE_SUCCESS)
                    cleanup()
                }

                -1 -> {
                    throw Exception("Upgrade failed, please try again")
                }

                else -> {}
            }
        } catch (e: Exception) {
            updateState(
                UpgradeProgressState.UPGRADE_FAILED,
                SkyException(ErrorCode.Upgrade_Target_Version_Check_Fail, e)
            )
            cleanup()
            return
        }
    }

    /**
     * Applies the same version check to data-channel replies that contain both "#TP" and "VER".
     * Other messages, and any message outside WAIT_AT_INFO, are ignored.
     */
    private fun handleInfoResponse(upgrader: FirmwareUpgrader, msg: String) {
        var nextStep = 0
        synchronized(upgrader.lock) {
            val currentStage = upgrader.stage
            if (currentStage == UpgradeStage.IDLE) return

            if (currentStage == UpgradeStage.WAIT_AT_INFO) {
                if (msg.contains("#TP", ignoreCase = true)
                    && msg.contains("VER", ignoreCase = true)
                ) {
                    val version = upgrader.versionInfo
                    nextStep = if ((TextUtils.isEmpty(version) || msg.contains(
                            version,
                            ignoreCase = true
                        ))
                    ) {
                        1
                    } else {
                        -1
                    }
                }
            }
        }
        try {
            when (nextStep) {
                1 -> {
                    updateState(UpgradeProgressState.UPGRADE_SUCCESS)
                    cleanup()
                }

                -1 -> {
                    throw Exception("Upgrade failed, please try again")
                }

                else -> {}
            }
        } catch (e: Exception) {
            updateState(
                UpgradeProgressState.UPGRADE_FAILED,
                SkyException(ErrorCode.Upgrade_Target_Version_Check_Fail, e)
            )
            cleanup()
            return
        }
    }

    // 清理和重置
    // =======================
    private fun cleanup() {
        synchronized(lock) {
            updateState(UpgradeProgressState.IDLE)
            controlKey?.let {
                UdpConnectionFactory.removeListener(it, controlListener)
            }
            controlKey = null
            dataKey?.let {
                UdpConnectionFactory.removeListener(it, dataListener)
            }
            dataKey = null
            try {
                ftpClient?.logout()
                ftpClient?.disconnect()
            } catch (_: Exception) {
            }
            stage = UpgradeStage.IDLE
        }
        // Repeaters are stopped after `lock` is released, so threads waiting on it are not held
        // while join() waits for a send to finish.
        controlRepeater?.shutdown()
        controlRepeater = null

        dataRepeater?.shutdown()
        dataRepeater = null

        // Unregisters tick(), so the timeout check stops with the session.
        ListenerPoller.getInstance().removeListener(this)
    }

    /**
     * IDLE and all failure states map to 0.
     */
    private fun progressPercent(): Int {
        return when (progressState) {
            UpgradeProgressState.INITIALIZING -> 20
            UpgradeProgressState.TRANSFERRING -> 40 // （升级包传输）
            UpgradeProgressState.TRANSFER_SUCCESS -> 60 // （升级包传输完毕）
            UpgradeProgressState.UPGRADING -> 80 // （升级操作）
            UpgradeProgressState.UPGRADE_SUCCESS -> 100 // （升级操作执行完毕）
            else -> 0
        }
    }

    /**
     * extraArgs: [0] local port, [1] host, [2] remote port, [3] FTP port, [4] user, [5] password,
     * [6] optional remote file name, [7] optional data port. Integer fields must parse, and empty
     * host, user or password is rejected.
     */
    override fun start(filePath: String, extraArgs: Array<String>?, callback: CompletionCallback) {
        Logger.getDefault().debug("路径:${filePath}")
        // 参数解析
        val file = File(filePath)
        // Missing files, a null array or fewer than 6 arguments are rejected before anything is
        // parsed.
        if (!file.exists() || !file.isFile || extraArgs == null || extraArgs.size < 6) {
            dispatchResult(callback, InvalidArgumentExecption())
            return
        }

        val bindPort = extraArgs[0].toIntOrNull()
        val ftpIp = extraArgs[1]
        val remotePort = extraArgs[2].toIntOrNull()
        val ftpPort = extraArgs[3].toIntOrNull()
        val userName = extraArgs[4]
        val password = extraArgs[5]
        // Index 6 is optional, and empty means the default remote name.
        val remoteFileName = extraArgs.getOrNull(6) ?: ""
        // A missing or non-numeric data port becomes 0, which skips the data channel.
        val dataPort = extraArgs.getOrNull(7)?.toIntOrNull() ?: 0

        // 校验
        if (bindPort == null || ftpIp.isEmpty() || remotePort == null || ftpPort == null
            || userName.isEmpty() || password.isEmpty()
        ) {
            dispatchResult(callback, InvalidArgumentExecption())
            return
        }

        // The busy check and the field setup happen under one lock, so two concurrent calls cannot
        // both start a session.
        synchronized(lock) {
            if (progressState != UpgradeProgressState.IDLE) {
                dispatchResult(callback, BusyException())
                return
            }

            this.bindPort = bindPort
            this.ftpHost = ftpIp
            this.remotePort = remotePort
            this.dataPort = dataPort
            this.ftpPort = ftpPort
            this.ftpUser = userName
            this.ftpPassword = password
            this.filePath = filePath
            // Cleared so a version from an earlier session is never matched.
            this.versionInfo = ""

            this.remoteFileName =
                if (TextUtils.isEmpty(remoteFileName)) RcConstants.upgradeFileName else remoteFileName

            updateState(UpgradeProgressState.INITIALIZING)

            this.controlKey = UdpConnectionFactory.createKey(
                bindPort,
                ftpIp,
                remotePort
            )

            this.controlKey?.apply {
                // A successful connect queues the upload through controlListener.
                UdpConnectionFactory.connect(this, controlListener)
            }

            // A positive dataPort serves as both local and remote port for the data key.
            // That key's listener accepts #TP...VER replies.
            if (dataPort > 0) {
                this.dataKey = UdpConnectionFactory.createKey(
                    dataPort,
                    ftpIp,
                    dataPort
                )
                this.dataKey?.apply {
                    UdpConnectionFactory.connect(this, dataListener)
                }
            }

            // The callback reports only that the session started; its outcome arrives through
            // dispatched UpgradeInfo updates.
            dispatchResult(callback, null)
        }

        // Registered after the lock is released; the poller's ticks drive the AT+UPGRADE timeout.
        ListenerPoller.getInstance().addListener(this)
    }

    /**
     * Returns null when there is nothing to cancel or when the session was cancelled. Only
     * UPGRADING older than 120000 ms can be cancelled; for example, at 60 s into UPGRADING, or
     * during TRANSFERRING, an error is returned.
     */
    override fun cancel(): SkyException? {
        val stage = synchronized(lock) { progressState }
        if (stage == UpgradeProgressState.IDLE) {
            return null
        }
        // 升级中超过2分钟才允许取消
        if (stage == UpgradeProgressState.UPGRADING
            && System.currentTimeMillis() - this.upgradingStartTime > 120000
        ) {
            cleanup()
            return null
        }
        return ErrorException(Exception("The current status cannot be cancelled"))
    }

    override fun tick() {
        // Reads the stage and start time together under the lock. Example: if AT+UPGRADE is sent
        // at time t, a tick at t+5001 ms with no answer fails the session.
        val (currentStage, currentStartTime) = synchronized(lock) { stage to upgradeStartTime }
        //如果5秒没收到AT+UPGRADE的回复，认为升级失败
        if (currentStage == UpgradeStage.WAIT_AT_UPGRADE) {
            if (System.currentTimeMillis() - currentStartTime > 5000) {
                updateState(
                    UpgradeProgressState.UPGRADE_FAILED,
                    SkyException(ErrorCode.Upgrade_Response_Timeout, "AT+UPGRADE timeout")
                )
                cleanup()
            }
        }
    }

    /**
     * Output appears only when debugLog is true.
     */
    private fun log(log: String) {
        if (debugLog) {
            Logger.getDefault().error(log)
        }
    }
}
