/*
 * Bridges a command channel to the AR8030 radio link through AR8030Helper and keeps that link
 * alive. open() starts the connection and registers tickTask with ListenerPoller, so every tick
 * runs poll(). poll() retries a stalled or failed connection; once connected, it refreshes cached
 * channel info, status, user and peer quality and 1V1 info, each on its own interval, and then
 * sends a JSON report. handleCommand() decodes incoming commands, forwards them to the helper and
 * answers each through listener.onReadData with the command name and a "1"/"0" result flag.
 * Connection transitions are written under lock, while the caches are written from helper
 * callbacks and read in poll().
 */
package com.galbedex.rcsdk.connection2

import com.galbedex.rcsdk.async.CommandCodec
import com.galbedex.rcsdk.async.ListenerPoller
import com.galbedex.rcsdk.async.TickListener
import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.internal.product.ar8030.AR80301V1Info
import com.galbedex.rcsdk.internal.product.ar8030.AR8030ChanInfo
import com.galbedex.rcsdk.internal.product.ar8030.AR8030Helper
import com.galbedex.rcsdk.internal.product.ar8030.AR8030OTAUpgradeListener
import com.galbedex.rcsdk.internal.product.ar8030.AR8030Quality
import com.galbedex.rcsdk.internal.product.ar8030.AR8030Status
import com.galbedex.rcsdk.internal.product.ar8030.AR8030SysInfo
import com.galbedex.rcsdk.log.Logger
import org.json.JSONObject

class AirLinkManager {
    /**
     * connect() sets CONNECTING, onConnectFinished() sets CONNECTED or CONNECTFAIL, and
     * disconnect() sets DISCONNECT; IDLE is only the initial value.
     */
    enum class ConnectState {
        IDLE,
        CONNECTING,
        CONNECTED,
        CONNECTFAIL,
        DISCONNECT
    }

    private var connectState: ConnectState = ConnectState.IDLE
    private val helper: AR8030Helper = AR8030Helper()
    /**
     * Guards every write to connectState, so that the start callback's check-and-set in
     * onConnectFinished cannot interleave with connect() or disconnect().
     */
    private val lock: Any = Any()
    /**
     * Each last*Time field is stamped when its request is sent, not when it is answered, so a slow
     * reply does not delay the next refresh.
     */
    private var last1V1InfoTime: Long = 0
    private var info1V1: AR80301V1Info? = null

    private var lastUserQualityTime: Long = 0
    private var userQualities: Array<AR8030Quality>? = null
    private var lastPeerQualityTime: Long = 0
    private var peerQualities: Array<AR8030Quality>? = null
    /**
     * Incremented only by failures of the timed peer-quality refresh in poll() and reset to zero
     * by a success there; the initial fetch while peerQualities is null neither increments nor
     * resets it.
     */
    private var peerQualityFailures: Int = 0
    private var lastChanInfoTime: Long = 0
    private var chanInfo: AR8030ChanInfo? = null
    private var lastStatusTime: Long = 0
    private var status: AR8030Status? = null
    /**
     * Receives every encoded reply and every periodic report; while it is null, those messages are
     * silently dropped.
     */
    var listener: CommListener? = null
    /**
     * poll() compares this against the clock to abandon a connection attempt that stays in
     * CONNECTING for more than 10 s.
     */
    private var connectStartTime: Long = 0
    /**
     * Throttles the JSON report in poll() to one send per interval of more than 198 ms.
     */
    private var lastReportTime: Long = 0

    // Requests currently in flight, keyed by helper method name
    private val pendingRequests: HashMap<String, Boolean> = HashMap()

    /**
     * The state is set to CONNECTING before helper.start is called, so that even a callback
     * arriving at once finds CONNECTING and is accepted by onConnectFinished.
     */
    private fun connect() {
        synchronized(lock) {
            connectState = ConnectState.CONNECTING
        }
        connectStartTime = System.currentTimeMillis()
        helper.start { e: SkyException? ->
            this.onConnectFinished(e)
        }
    }

    /**
     * A result is applied only while the state is still CONNECTING. For example, if disconnect()
     * has already set DISCONNECT, a late success is ignored and the state stays DISCONNECT.
     */
    private fun onConnectFinished(e: SkyException?) {
        synchronized(lock) {
            if (connectState == ConnectState.CONNECTING) {
                connectState = if (e == null) ConnectState.CONNECTED else ConnectState.CONNECTFAIL
            }
        }
    }

    /**
     * The helper is stopped before the state is marked. poll() never reconnects from DISCONNECT,
     * because it restarts only from CONNECTING or CONNECTFAIL.
     */
    fun disconnect() {
        helper.stop()
        synchronized(lock) {
            connectState = ConnectState.DISCONNECT
        }
    }

    /**
     * The connection is started before the tick listener is added, so the first poll() already
     * sees CONNECTING and its timeout clock.
     */
    fun open() {
        Logger.getDefault().debug("连接G12无线模块")
        connect()
        ListenerPoller.getInstance().addListener(tickTask)
    }

    private fun queryUserQuality() {
        helper.getUserQuality(object : CompletionCallbackWith<Array<AR8030Quality>> {
            override fun onSuccess(qualities: Array<AR8030Quality>?) {
            }

            override fun onFailure(error: SkyException?) {
            }
        })
    }

    /**
     * Reverses open(): it disconnects, then unregisters the same tickTask instance, so poll()
     * stops running.
     */
    fun close() {
        Logger.getDefault().debug("断开G12无线模块")
        disconnect()
        ListenerPoller.getInstance().removeListener(tickTask)
    }

    /**
     * Decodes one command and dispatches on cmd.cmd; an unlisted command gets no reply.
     * Throughout, args[0] == "1" becomes the boolean first helper argument, and any other value
     * gives false. Most replies carry "1" on success and "0" on failure. A decode error or a
     * missing argument throws, which is caught below, so the sender gets no reply in that case.
     */
    fun handleCommand(data: ByteArray) {
        try {
            val cmd = CommandCodec.decode(data)
            when (cmd.cmd) {
                CMD_START_PAIR -> {
                    helper.startPair { e: SkyException? -> this.replyStartPair(e) }
                }

                CMD_STOP_PAIR -> {
                    helper.stopPair { e: SkyException? -> this.replyStopPair(e) }
                }

                CMD_SET_CHAN_MODE -> {
                    // A non-numeric mode answers "0" at once without calling the helper. For
                    // example, args ["1","x"] gives the reply CMD_SET_CHAN_MODE,"0".
                    val mode = cmd.args[1].toIntOrNull()
                    if (mode != null) helper.setChanMode(
                        cmd.args[0] == "1",
                        mode
                    ) { e: SkyException? ->
                        replySetChanMode(
                            e
                        )
                    } else listener?.onReadData(
                        CommandCodec.encode(
                            CMD_SET_CHAN_MODE,
                            "0"
                        )
                    )
                }

                CMD_SET_CHAN -> {
                    // Both the channel and the timeout must parse. For example, args
                    // ["1","3","abc"] leave timeout null, so "0" is sent and setChan is never
                    // called.
                    val chan = cmd.args[1].toIntOrNull()
                    val timeout = cmd.args[2].toIntOrNull()
                    if (chan != null && timeout != null) helper.setChan(
                        cmd.args[0] == "1",
                        chan,
                        timeout
                    ) { e: SkyException? ->
                        replySetChan(
                            e
                        )
                    } else listener?.onReadData(CommandCodec.encode(CMD_SET_CHAN, "0"))
                }

                CMD_REBOOT -> {
                    // Goes through the public reboot(), so the result reaches replyReboot as that
                    // method's callback.
                    reboot(cmd.args[0] == "1") { e: SkyException? ->
                        replyReboot(e)
                    }
                }

                CMD_GET_CHAN_INFO -> {
                    helper.getChanInfo(object : CompletionCallbackWith<AR8030ChanInfo?> {
                        // A success with null info sends nothing, so the sender gets no reply in
                        // that case.
                        override fun onSuccess(info: AR8030ChanInfo?) {
                            if (info != null) {
                                // Reply order: "1", channel count, auto mode, then every freq
                                // entry joined by commas into one argument, e.g. "2400,2410".
                                listener?.onReadData(
                                    CommandCodec.encode(
                                        CMD_GET_CHAN_INFO,
                                        "1",
                                        info.chan_num.toString(),
                                        info.auto_mode.toString(),
                                        info.freq.joinToString(",")
                                    )
                                )
                            }
                        }

                        override fun onFailure(error: SkyException?) {
                            listener?.onReadData(
                                CommandCodec.encode(
                                    CMD_GET_CHAN_INFO,
                                    "0"
                                )
                            )
                        }
                    })
                }

                CMD_SET_UART_BAUDRATE -> {
                    // Unlike the channel commands, toInt/toLong throw on bad text here; the outer
                    // catch logs the error and no reply is sent.
                    helper.setUartBaudRate(
                        cmd.args[0] == "1",
                        cmd.args[1].toInt(),
                        cmd.args[2].toLong()
                    ) { e: SkyException? -> this.replySetUartBaudrate(e) }
                }

                CMD_GET_UART_BAUDRATE -> {
                    helper.getUartBaudRate(
                        cmd.args[0] == "1",
                        cmd.args[1].toInt(),
                        object : CompletionCallbackWith<Long?> {
                            // A null baudRate still counts as success and is sent as the text
                            // "null", because toString on a nullable value produces that.
                            override fun onSuccess(baudRate: Long?) {
                                listener?.onReadData(
                                    CommandCodec.encode(
                                        CMD_GET_UART_BAUDRATE, "1", baudRate.toString()
                                    )
                                )
                            }

                            override fun onFailure(error: SkyException?) {
                                listener?.onReadData(
                                    CommandCodec.encode(
                                        CMD_GET_UART_BAUDRATE, "0"
                                    )
                                )
                            }

                        })
                }

                CMD_GET_SYS_INFO -> {
                    helper.getSysInfo(cmd.args[0] == "1", object : CompletionCallbackWith<AR8030SysInfo?> {
                        override fun onSuccess(info: AR8030SysInfo?) {
                            // A success with null info is reported the same way as a failure, with
                            // "0".
                            if (info == null) {
                                listener?.onReadData(
                                    CommandCodec.encode(
                                        CMD_GET_SYS_INFO,
                                        "0"
                                    )
                                )
                                return
                            }
                            // The five system fields follow the "1" flag in this fixed order,
                            // which the receiver must match.
                            val data = CommandCodec.encode(
                                CMD_GET_SYS_INFO,
                                "1",
                                info.uptime,
                                info.compile_time,
                                info.soft_ver,
                                info.hardware_ver,
                                info.firmware_ver
                            )
                            listener?.onReadData(data)
                        }

                        override fun onFailure(error: SkyException?) {
                            listener?.onReadData(
                                CommandCodec.encode(
                                    CMD_GET_SYS_INFO,
                                    "0"
                                )
                            )
                        }
                    })
                }

                CMD_GET_1V1_CHAN_INFO -> {
                    helper.get1V1Info(object : CompletionCallbackWith<AR80301V1Info?> {
                        override fun onSuccess(info: AR80301V1Info?) {
                            // As with sys info, null info is answered with "0" rather than left
                            // unanswered.
                            if (info == null) {
                                listener?.onReadData(
                                    CommandCodec.encode(
                                        CMD_GET_1V1_CHAN_INFO,
                                        "0"
                                    )
                                )
                                return
                            }
                            val data = CommandCodec.encode(
                                CMD_GET_1V1_CHAN_INFO,
                                "1",
                                info.dev_tx_chan.toString(),
                                info.dev_tx_freq_khz.toString(),
                                info.ap_tx_chan.toString(),
                                info.ap_tx_freq_khz.toString()
                            )
                            listener?.onReadData(data)
                        }

                        override fun onFailure(error: SkyException?) {
                            listener?.onReadData(
                                CommandCodec.encode(
                                    CMD_GET_1V1_CHAN_INFO,
                                    "0"
                                )
                            )
                        }
                    })
                }
            }
        } catch (e: Exception) {
            // Only logs the error; the sender receives no "0" reply for a command that threw.
            Logger.getDefault().error("执行AR8030指令失败 ${e}")
        }
    }

    /**
     * This and the reply methods below share one pattern: a null error sends "1" and any error
     * sends "0", tagged with the command's own name so the receiver can match it to its request.
     */
    private fun replyReboot(e: SkyException?) {
        if (e == null) {
            listener?.onReadData(CommandCodec.encode(CMD_REBOOT, "1"))
        } else {
            listener?.onReadData(CommandCodec.encode(CMD_REBOOT, "0"))
        }
    }

    private fun replySetUartBaudrate(e: SkyException?) {
        if (e == null) {
            listener?.onReadData(CommandCodec.encode(CMD_SET_UART_BAUDRATE, "1"))
        } else {
            listener?.onReadData(CommandCodec.encode(CMD_SET_UART_BAUDRATE, "0"))
        }
    }

    private fun replySetChan(e: SkyException?) {
        if (e == null) {
            listener?.onReadData(CommandCodec.encode(CMD_SET_CHAN, "1"))
        } else {
            listener?.onReadData(CommandCodec.encode(CMD_SET_CHAN, "0"))
        }
    }

    private fun replyStopPair(e: SkyException?) {
        if (e == null) {
            listener?.onReadData(CommandCodec.encode(CMD_STOP_PAIR, "1"))
        } else {
            listener?.onReadData(CommandCodec.encode(CMD_STOP_PAIR, "0"))
        }
    }

    private fun replyStartPair(e: SkyException?) {
        if (e == null) {
            listener?.onReadData(CommandCodec.encode(CMD_START_PAIR, "1"))
        } else {
            listener?.onReadData(CommandCodec.encode(CMD_START_PAIR, "0"))
        }

    }

    private fun replySetChanMode(e: SkyException?) {
        if (e == null) {
            listener?.onReadData(CommandCodec.encode(CMD_SET_CHAN_MODE, "1"))
        } else {
            listener?.onReadData(CommandCodec.encode(CMD_SET_CHAN_MODE, "0"))
        }
    }

    /**
     * The helper's error, or null, is passed unchanged to the caller's callback; a null callback
     * discards it.
     */
    fun reboot(isRemote: Boolean, callback: CompletionCallback?) {
        helper.reboot(isRemote) { e: SkyException? ->
            notifyRebootResult(
                callback,
                e
            )
        }
    }

    private fun notifyRebootResult(callback: CompletionCallback?, e: SkyException?) {
        callback?.onResult(e)
    }

    /**
     * Forwards the frame-change result to the optional callback, in the same way as reboot().
     */
    fun setFrameChange(isRemote: Boolean, isChange: Boolean, callback: CompletionCallback?) {
        helper.setFrameChange(isRemote, isChange) { e: SkyException? ->
            notifyFrameChangeResult(
                callback,
                e
            )
        }
    }

    private fun notifyFrameChangeResult(callback: CompletionCallback?, e: SkyException?) {
        callback?.onResult(e)
    }

    /**
     * Completion goes to callback, while start, progress and end events go through
     * OtaListenerWrapper, which logs them before forwarding.
     */
    fun startOtaUpgrade(
        isRemote: Boolean,
        filePath: String,
        callback: CompletionCallback?,
        listener: AR8030OTAUpgradeListener?
    ) {
        helper.startOTAUpgrade(
            isRemote, filePath, { e: SkyException? ->
                notifyOtaResult(
                    callback,
                    e
                )
            }, OtaListenerWrapper(listener)
        )
    }

    private fun notifyOtaResult(callback: CompletionCallback?, e: SkyException?) {
        callback?.onResult(e)
    }

    /**
     * Ends a successful OTA: the remote side first leaves frame change, as the failure path does,
     * then the upgraded unit is rebooted to run the new firmware.
     */
    fun finishOtaUpgrade(isRemote: Boolean, callback: CompletionCallback?) {
        // The lambda ignores the frame-change error, so the reboot runs even if leaving frame
        // change fails, and callback receives only the reboot result.
        if (isRemote) {
            setFrameChange(isRemote, false) { reboot(isRemote, callback) }
        } else {
            reboot(isRemote, callback)
        }
    }

    /**
     * Kept as a single field so that open() and close() pass the same instance to addListener and
     * removeListener.
     */
    private val tickTask: TickListener = object : TickListener {
        override fun tick() {
            poll()
        }
    }

    // Keeps the link connected, refreshes the cached link data and reports it to the listener
    fun poll() {
        val now = System.currentTimeMillis()
        // Restarts an attempt stuck in CONNECTING. For example, if it started at t=0 and a tick
        // runs at 10001 ms, disconnect() then connect() begin a fresh attempt with a new start
        // time.
        if (connectState == ConnectState.CONNECTING) {
            if (now - connectStartTime > 10 * 1000) {
                disconnect()
                connect()
                connectStartTime = now
            }
        } else if (connectState == ConnectState.CONNECTFAIL) {
            disconnect()
            connect()
        }
        // Until connected, no data is fetched and no report is sent.
        if (connectState != ConnectState.CONNECTED) return
        // While no channel info is cached, a fetch is sent on every tick that has none pending;
        // once cached, it refreshes only after more than 4998 ms. A success carrying null clears
        // the cache again, so fetching resumes every tick.
        if (chanInfo == null) {
            val pending = pendingRequests["getChanInfo"]
            if (pending != true) {
                // The pending flag is set before the call and cleared in both callbacks, so each
                // key has at most one getChanInfo in flight.
                pendingRequests["getChanInfo"] = true
                lastChanInfoTime = now
                helper.getChanInfo(object : CompletionCallbackWith<AR8030ChanInfo?> {
                    override fun onSuccess(info: AR8030ChanInfo?) {
                        chanInfo = info
                        pendingRequests["getChanInfo"] = false
                    }

                    override fun onFailure(error: SkyException?) {
                        pendingRequests["getChanInfo"] = false
                    }
                })
            }
        } else if (now - lastChanInfoTime > 4998) {
            val pending = pendingRequests["getChanInfo"]
            if (pending != true) {
                pendingRequests["getChanInfo"] = true
                lastChanInfoTime = now
                helper.getChanInfo(object : CompletionCallbackWith<AR8030ChanInfo?> {
                    override fun onSuccess(info: AR8030ChanInfo?) {
                        chanInfo = info
                        pendingRequests["getChanInfo"] = false
                    }

                    override fun onFailure(error: SkyException?) {
                        pendingRequests["getChanInfo"] = false
                    }
                })
            }
        }
        // Same scheme as channel info, with status refreshed after more than 2998 ms.
        if (status == null) {
            val pending = pendingRequests["getStatus"]
            if (pending != true) {
                pendingRequests["getStatus"] = true
                lastStatusTime = now
                helper.getStatus(object : CompletionCallbackWith<AR8030Status?> {
                    override fun onSuccess(newStatus: AR8030Status?) {
                        status = newStatus
                        pendingRequests["getStatus"] = false
                    }

                    override fun onFailure(error: SkyException?) {
                        pendingRequests["getStatus"] = false
                    }
                })
            }
        } else if (now - lastStatusTime > 2998) {
            val pending = pendingRequests["getStatus"]
            if (pending != true) {
                pendingRequests["getStatus"] = true
                lastStatusTime = now
                helper.getStatus(object : CompletionCallbackWith<AR8030Status?> {
                    override fun onSuccess(newStatus: AR8030Status?) {
                        status = newStatus
                        pendingRequests["getStatus"] = false
                    }

                    override fun onFailure(error: SkyException?) {
                        pendingRequests["getStatus"] = false
                    }
                })
            }
        }
        // User quality follows the same null-then-interval scheme, refreshing after more than 298
        // ms.
        if (userQualities == null) {
            val pending = pendingRequests["getUserQuality"]
            if (pending != true) {
                lastUserQualityTime = now
                helper.getUserQuality(object : CompletionCallbackWith<Array<AR8030Quality>?> {
                    override fun onSuccess(qualities: Array<AR8030Quality>?) {
                        userQualities = qualities
                        pendingRequests["getUserQuality"] = false
                    }

                    override fun onFailure(error: SkyException?) {
                        pendingRequests["getUserQuality"] = false
                    }
                })
            }
        } else if (now - lastUserQualityTime > 298) {
            val pending = pendingRequests["getUserQuality"]
            if (pending != true) {
                lastUserQualityTime = now
                helper.getUserQuality(object : CompletionCallbackWith<Array<AR8030Quality>?> {
                    override fun onSuccess(qualities: Array<AR8030Quality>?) {
                        userQualities = qualities
                        pendingRequests["getUserQuality"] = false
                    }

                    override fun onFailure(error: SkyException?) {
                        pendingRequests["getUserQuality"] = false
                    }
                })
            }
        }
        // Peer quality refreshes after more than 298 ms; only this periodic branch below counts
        // failures toward the disconnect rule.
        if (peerQualities == null) {
            val pending = pendingRequests["getPeerQuality"]
            if (pending != true) {
                lastPeerQualityTime = now
                helper.getPeerQuality(object : CompletionCallbackWith<Array<AR8030Quality>?> {
                    override fun onSuccess(qualities: Array<AR8030Quality>?) {
                        peerQualities = qualities
                        pendingRequests["getPeerQuality"] = false
                    }

                    override fun onFailure(error: SkyException?) {
                        pendingRequests["getPeerQuality"] = false
                    }
                })
            }
        } else if (now - lastPeerQualityTime > 298) {
            val pending = pendingRequests["getPeerQuality"]
            if (pending != true) {
                pendingRequests["getPeerQuality"] = true
                lastPeerQualityTime = now
                helper.getPeerQuality(object : CompletionCallbackWith<Array<AR8030Quality>?> {
                    override fun onSuccess(qualities: Array<AR8030Quality>?) {
                        peerQualities = qualities
                        pendingRequests["getPeerQuality"] = false
                        peerQualityFailures = 0
                    }

                    override fun onFailure(error: SkyException?) {
                        peerQualityFailures++
                        pendingRequests["getPeerQuality"] = false
                    }
                })
            }
        }
        // 1V1 info refreshes after more than 598 ms.
        if (info1V1 == null) {
            val pending = pendingRequests["get1V1Info"]
            if (pending != true) {
                last1V1InfoTime = now
                helper.get1V1Info(object : CompletionCallbackWith<AR80301V1Info?> {
                    override fun onSuccess(info: AR80301V1Info?) {
                        info1V1 = info
                        pendingRequests["get1V1Info"] = false
                    }

                    override fun onFailure(error: SkyException?) {
                        pendingRequests["get1V1Info"] = false
                    }
                })
            }

        } else if (now - last1V1InfoTime > 598) {
            val pending = pendingRequests["get1V1Info"]
            if (pending != true) {
                last1V1InfoTime = now
                helper.get1V1Info(object : CompletionCallbackWith<AR80301V1Info?> {
                    override fun onSuccess(info: AR80301V1Info?) {
                        info1V1 = info
                        pendingRequests["get1V1Info"] = false
                    }

                    override fun onFailure(error: SkyException?) {
                        pendingRequests["get1V1Info"] = false

                    }
                })
            }
        }
        // Sends a report when more than 198 ms have passed. For example, with lastReportTime 800,
        // a tick at 1000 gives 200 > 198, so it reports.
        if (now - lastReportTime > 198) {
            lastReportTime = now
            val jo = JSONObject()
            // After more than three failed peer queries the device counts as disconnected
            val linkStatus = if (peerQualityFailures > 3) null else status?.link_status_state
            // The link counts as connected if any entry of link_status_state equals 2; a null
            // status or an empty array leaves it false.
            var connect = false
            if (linkStatus != null) {
                for (v in linkStatus) {
                    if (v == 2) {
                        connect = true
                    }
                }
            }
            // getOrNull(0) turns a null or empty quality array into zeros instead of an index
            // error.
            val ap_err = userQualities?.getOrNull(0)?.ldpc_err ?: 0
            val ap_num = userQualities?.getOrNull(0)?.ldpc_num ?: 0
            val ap_snr = userQualities?.getOrNull(0)?.snr ?: 0
            val ap_a = userQualities?.getOrNull(0)?.gain_a ?: 0
            val ap_b = userQualities?.getOrNull(0)?.gain_b ?: 0
            // The report value is the cached MCS minus 2; with no 1V1 info cached this gives 0 - 2
            // = -2.
            val ap_mcs = (info1V1?.ap_tx_mcs ?: 0) - 2
            val ap_power = info1V1?.ap_tx_power ?: 0
            // -99 marks an unknown channel
            val ap_ch = info1V1?.ap_tx_chan ?: -99
            // Frequencies default to 0 when 1V1 info is missing.
            val ap_freq = info1V1?.ap_tx_freq_khz ?: 0L

            val dev_err = peerQualities?.getOrNull(0)?.ldpc_err ?: 0
            val dev_num = peerQualities?.getOrNull(0)?.ldpc_num ?: 0
            val dev_snr = peerQualities?.getOrNull(0)?.snr ?: 0
            val dev_a = peerQualities?.getOrNull(0)?.gain_a ?: 0
            val dev_b = peerQualities?.getOrNull(0)?.gain_b ?: 0
            val dev_mcs = (info1V1?.dev_tx_mcs ?: 0) - 2
            val dev_power = info1V1?.dev_tx_power ?: 0
            val dev_ch = info1V1?.dev_tx_chan ?: -99
            val dev_freq = info1V1?.dev_tx_freq_khz ?: 0L
            jo.put("dev_connect", connect)
            jo.put("ap_ldpc_err", ap_err)
            jo.put("ap_ldpc_num", ap_num)
            jo.put("ap_snr", ap_snr)
            jo.put("ap_gain_a", ap_a)
            jo.put("ap_gain_b", ap_b)
            jo.put("ap_tx_mcs", ap_mcs)
            jo.put("ap_tx_power", ap_power)
            jo.put("ap_tx_freq_khz", ap_freq)
            jo.put("dev_ldpc_err", dev_err)
            jo.put("dev_ldpc_num", dev_num)
            jo.put("dev_snr", dev_snr)
            jo.put("dev_gain_a", dev_a)
            jo.put("dev_gain_b", dev_b)
            jo.put("dev_tx_mcs", dev_mcs)
            jo.put("dev_tx_power", dev_power)
            jo.put("dev_tx_freq_khz", dev_freq)
            // The channel number indexes chanInfo's freq and power arrays. The frequency is
            // integer-divided by 1000, so channel 3 with freq[3] = 2412500 gives "3(2412MHz)";
            // with no chanInfo it gives "3(0MHz)".
            if (dev_ch != -99) {
                jo.put(
                    "uplink_chan",
                    "$dev_ch(${(chanInfo?.freq?.get(dev_ch) ?: 0L) / 1000}MHz)"
                )
                jo.put(
                    "uplink_chan_power",
                    "${chanInfo?.power?.get(dev_ch) ?: 0}DBM"
                )
            }
            if (ap_ch != -99) {
                jo.put(
                    "dwlink_chan",
                    "$ap_ch(${(chanInfo?.freq?.get(ap_ch) ?: 0L) / 1000}MHz)"
                )
                jo.put(
                    "dwlink_chan_power",
                    "${chanInfo?.power?.get(ap_ch) ?: 0}DBM"
                )
            }
            // Both channel fields default to 0 while no channel info is cached.
            val acs_chan = chanInfo?.acs_chan ?: 0
            jo.put("acs_chan", acs_chan)
            val work_chan = chanInfo?.work_chan ?: 0
            jo.put("work_chan", work_chan)
            // The whole JSON text goes out as a single argument after the "1" flag, under
            // CMD_1V1_INFO.
            listener?.onReadData(CommandCodec.encode(CMD_1V1_INFO, "1", jo.toString()))
        }
    }

    /**
     * Logs each OTA event, then forwards it; with a null inner listener the events are only
     * logged.
     */
    private class OtaListenerWrapper(private val listener: AR8030OTAUpgradeListener?) :
        AR8030OTAUpgradeListener {
        override fun onOTAUpgradeStart() {
            Logger.getDefault().debug("AR8030 开始OTA升级")
            listener?.onOTAUpgradeStart()
        }

        override fun onOTAUpgradeProgress(progress: Int) {
            Logger.getDefault().debug("AR8030 OTA升级中:${progress}")
            listener?.onOTAUpgradeProgress(progress)
        }

        override fun onOTAUpgradeEnd(result: Int) {
            Logger.getDefault().debug("AR8030 OTA完成:${result}")
            listener?.onOTAUpgradeEnd(result)
        }
    }

    /**
     * These names tag outgoing replies and, all except CMD_1V1_INFO, are matched against decoded
     * cmd.cmd in handleCommand; in this class CMD_1V1_INFO is used only for the periodic report.
     */
    companion object {
        const val CMD_1V1_INFO: String = "CMD_AIRLINK_1V1INFO"
        const val CMD_GET_CHAN_INFO: String = "CMD_AIRLINK_GET_CHANINFO"
        const val CMD_SET_CHAN_MODE: String = "CMD_AIRLINK_SET_CHANMODE"
        const val CMD_SET_CHAN: String = "CMD_AIRLINK_SET_CHAN"
        const val CMD_START_PAIR: String = "CMD_AIRLINK_START_PAIR"
        const val CMD_STOP_PAIR: String = "CMD_AIRLINK_STOP_PAIR"
        const val CMD_GET_SYS_INFO: String = "CMD_AIRLINK_GET_SYS_INFO"
        const val CMD_REBOOT: String = "CMD_AIRLINK_REBOOT"
        const val CMD_SET_UART_BAUDRATE: String = "CMD_AIRLINK_SET_UART_BAUDRATE"
        const val CMD_GET_UART_BAUDRATE: String = "CMD_AIRLINK_GET_UART_BAUDRATE"
        const val CMD_GET_1V1_CHAN_INFO: String = "CMD_AIRLINK_GET_1V1CHANINFO"
    }
}
