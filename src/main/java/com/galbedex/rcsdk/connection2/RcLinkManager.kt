/*
 * Drives one remote-control connection over three tracked links (local serial port, air-link
 * serial port, UDP to the sky unit) plus a transport for RC2 and Sky2 data. connect() starts each
 * link with its own CommListener, whose success and failure callbacks update a per-link
 * ConnectState; tryNotifyConnected posts onRcConnected once per connect() when every tracked state
 * is CONNECTED. Received bytes go to registered and pending calls whose linkTypes match the link,
 * local RC bytes passing through an RcSession. disconnectPending lets the first link drop after a
 * success notice post onRcDisconnect once, and sendData routes outgoing bytes by LinkType.
 */
package com.galbedex.rcsdk.connection2

import com.galbedex.rcsdk.airlink.LinkType
import com.galbedex.rcsdk.async.CallbackDispatcher
import com.galbedex.rcsdk.async.ListenerRegistry
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.async.RcSession
import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.connection.SerialPortCommManager
import com.galbedex.rcsdk.connection.SerialPortKey
import com.galbedex.rcsdk.connection.TcpCommManager
import com.galbedex.rcsdk.connection.UdpConnectionFactory
import com.galbedex.rcsdk.connection.UdpKey
import com.galbedex.rcsdk.log.Logger

/**
 * 遥控器连接管理器。
 *
 * 该类维护遥控器本地串口、遥控器传输模块串口与接收机传输模块 UDP 三条子链路，
 * 统一处理初始化连接、状态聚合、数据转发、断开清理与回调通知。
 *
 * @property onlyAirLink 是否只使用空中链路，若为 `true` 则禁用本地串口
 */
internal class RcLinkManager(val onlyAirLink: Boolean=false) : AbstractCallbackHolder(), LinkSession {

    /** 当前是否已进入整体连接生命周期。 */
    private var connected: Boolean = false

    /** 已建立主链路的 RC 会话对象。 */
    private var rcChannel: RcSession? = null

    /** 本地遥控器串口的定位键。 */
    private var rcConnection: SerialPortKey? = null

    /** 遥控器空中链路串口的定位键。 */
    private var airlinkRcConnection: SerialPortKey? = null

    /** 接收机空中链路 UDP 的定位键。 */
    private var airlinkSkyConnection: UdpKey? = null

    /** 本地遥控器串口链路状态。 */
    private var rcState: ConnectState = ConnectState.NONE

    /** 遥控器空中链路串口状态。 */
    private var airlinkState: ConnectState = ConnectState.NONE

    /** 接收机空中链路 UDP 状态。 */
    private var receiverState: ConnectState = ConnectState.NONE

    /** 最近一次连接失败的异常信息。 */
    private var lastError: SkyException? = null

    /** 是否已经向上层通知过首次连接成功。 */
    private var connectNotified: Boolean = true

    /** 断开时是否需要通知上层。 */
    private var disconnectPending: Boolean = false

    /** 遥控器本地串口链路监听器。 */
    private val rcListener: CommListener = object : CommListener {
        // Each successful local connect replaces rcChannel with a new RcSession; a previous
        // session is not reused.
        override fun onConnectSuccess() {
            rcChannel = RcSession()
            // Assigned before start() so the session is never started without RcForwarder as its
            // listener.
            rcChannel?.listener = RcForwarder
            rcChannel?.start()
            rcState = ConnectState.CONNECTED
            Logger.getDefault().debug("遥控器连接成功")
            tryNotifyConnected()
        }

        override fun onConnectFail(error: SkyException?) {
            Logger.getDefault().error("遥控器连接失败：$error")
            // Only the latest failure is kept: a later failure on another link overwrites it, and
            // connect() clears it.
            lastError = error
            // CONNECTFAIL blocks the success notice until this link later reports success or
            // connect() is called again.
            rcState = ConnectState.CONNECTFAIL
            // onConnectFailed does nothing, so no failure is reported through callback.
            onConnectFailed()
        }

        override fun onDisconnect() {
            // The session is stopped, but rcChannel stays non-null and rcState is left unchanged.
            rcChannel?.stop()
            Logger.getDefault().debug("遥控器断开连接")
            // Posts onRcDisconnect only if onRcConnected was posted earlier in this cycle.
            tryNotifyDisconnected()
        }

        override fun onReadData(data: ByteArray?) {
            if (data == null) return
            // Bytes arriving while rcChannel is null are dropped by the safe call.
            rcChannel?.feed(data)
        }
    }

    /** 遥控器空中链路串口监听器。 */
    private val airlinkRcListener = object : CommListener {
        override fun onConnectSuccess() {
            airlinkState = ConnectState.CONNECTED
            Logger.getDefault().debug("遥控器传输模块连接成功")
            tryNotifyConnected()
        }

        override fun onConnectFail(error: SkyException?) {
            lastError = error
            airlinkState = ConnectState.CONNECTFAIL
            onConnectFailed()
        }

        override fun onDisconnect() {
            Logger.getDefault().debug("遥控器传输模块断开")
            tryNotifyDisconnected()
        }

        override fun onReadData(data: ByteArray?) {
            if (data == null) return
            // Dispatch is by exact type match; calls without AIRLINK_RC get nothing, and a null
            // snapshot skips this step.
            ListenerRegistry.snapshotCallList()?.forEach { entry ->
                val call = entry.keyCall
                for (type in call.linkTypes) {
                    if (type == LinkType.AIRLINK_RC) {
                        call.onReceive(LinkType.AIRLINK_RC, data, data.size)
                    }
                }
            }
            // Pending read-key calls get the same bytes after the registered calls, with the same
            // type filter.
            ListenerRegistry.pendingKeys?.forEach { key ->
                for (type in key.readKeyCall.linkTypes) {
                    if (type == LinkType.AIRLINK_RC) {
                        key.readKeyCall.onReceive(LinkType.AIRLINK_RC, data, data.size)
                    }
                }
            }
        }
    }

    /** 接收机空中链路 Sky 监听器。 */
    private val airlinkSkyListener = object : CommListener {
        override fun onConnectSuccess() {
            receiverState = ConnectState.CONNECTED
            Logger.getDefault().debug("接收机传输模块连接成功")
            tryNotifyConnected()
        }

        override fun onConnectFail(error: SkyException?) {
            lastError = error
            receiverState = ConnectState.CONNECTFAIL
            onConnectFailed()
        }

        override fun onDisconnect() {
            Logger.getDefault().debug("接收机传输模块断开")
            tryNotifyDisconnected()
        }

        override fun onReadData(data: ByteArray?) {
            if (data == null) return
            // Same fan-out as the air-link serial listener, filtered on AIRLINK_SKY.
            ListenerRegistry.snapshotCallList()?.forEach { entry ->
                val call = entry.keyCall
                for (type in call.linkTypes) {
                    if (type == LinkType.AIRLINK_SKY) {
                        call.onReceive(LinkType.AIRLINK_SKY, data, data.size)
                    }
                }
            }
            ListenerRegistry.pendingKeys?.forEach { key ->
                for (type in key.readKeyCall.linkTypes) {
                    if (type == LinkType.AIRLINK_SKY) {
                        key.readKeyCall.onReceive(LinkType.AIRLINK_SKY, data, data.size)
                    }
                }
            }
        }
    }

    /** RC2 / Sky2 链路的传输层。 */
    private val transport = AtSignalHandler()

    /** 透传到上层的 RC2 事件监听器。 */
    private val rc2Listener: CommListener = object : CommListener {
        // Transport connection events are ignored, so they never change the three tracked states
        // or the connected and disconnected notices.
        override fun onConnectSuccess() {}

        override fun onConnectFail(error: SkyException?) {}

        override fun onDisconnect() {}

        override fun onReadData(data: ByteArray?) {
            if (data == null) return
            // Bytes from the transport's main listener slot are tagged RC2 for subscribers.
            ListenerRegistry.snapshotCallList()?.forEach { entry ->
                val call = entry.keyCall
                for (type in call.linkTypes) {
                    if (type == LinkType.RC2) {
                        call.onReceive(LinkType.RC2, data, data.size)
                    }
                }
            }
            ListenerRegistry.pendingKeys?.forEach { key ->
                for (type in key.readKeyCall.linkTypes) {
                    if (type == LinkType.RC2) {
                        key.readKeyCall.onReceive(LinkType.RC2, data, data.size)
                    }
                }
            }
        }
    }

    // 透传到上层的 Sky2 数据监听器，连接状态不参与聚合通知
    private val airlinkSky2Listener: CommListener = object : CommListener {
        override fun onConnectSuccess() {}

        override fun onConnectFail(error: SkyException?) {}

        override fun onDisconnect() {}

        override fun onReadData(data: ByteArray?) {
            if (data == null) return
            // Filtered on AIRLINK_SKY2; otherwise the same fan-out as the RC2 listener.
            ListenerRegistry.snapshotCallList()?.forEach { entry ->
                val call = entry.keyCall
                for (type in call.linkTypes) {
                    if (type == LinkType.AIRLINK_SKY2) {
                        call.onReceive(LinkType.AIRLINK_SKY2, data, data.size)
                    }
                }
            }
            ListenerRegistry.pendingKeys?.forEach { key ->
                for (type in key.readKeyCall.linkTypes) {
                    if (type == LinkType.AIRLINK_SKY2) {
                        key.readKeyCall.onReceive(LinkType.AIRLINK_SKY2, data, data.size)
                    }
                }
            }
        }
    }

    /**
     * 建立完整遥控器连接拓扑。
     */
    override fun connect() {
        // connectNotified false allows one success notice in this cycle; clearing
        // disconnectPending keeps a flag left from an earlier cycle from posting a disconnect
        // notice before the new success notice.
        lastError = null
        connectNotified = false
        disconnectPending = false

        // A null key leaves rcConnection null, so sendData(RC) and disconnect() later skip this
        // link.
        val rcKey = SerialPortCommManager.newKey(RcConstants.uartMsm1Path, RcConstants.uartMsm1Baud)
        rcConnection = rcKey
        // The states are set before the null check and before any link starts, so a null key
        // leaves its link CONNECTING and blocks the overall success notice, and an early success
        // on one link never finds the others still NONE.
        rcState = ConnectState.CONNECTING
        airlinkState = ConnectState.CONNECTING
        receiverState = ConnectState.CONNECTING
        if (rcKey != null) {
            if (onlyAirLink) {
                // No serial port is opened; the local link is treated as connected at once, so
                // only the two air links decide when the success notice is posted.
                rcListener.onConnectSuccess()
            } else {
                SerialPortCommManager.connect(rcKey, rcListener)
            }
        }

        val airlinkRcKey =
            SerialPortCommManager.newKey(RcConstants.uartMsm2Path, RcConstants.uartMsm2Baud)
        airlinkRcConnection = airlinkRcKey
        if (airlinkRcKey != null) {
            SerialPortCommManager.connect(airlinkRcKey, airlinkRcListener)
        }

        // As with the serial links, a null UDP key leaves airlinkSkyConnection null and
        // receiverState CONNECTING.
        val skyMcuIp = RcConstants.resolveSkyMcuIp()
        val airlinkSkyKey = UdpConnectionFactory.createKey(
            RcConstants.h30SkyMcuPort,
            skyMcuIp,
            RcConstants.h30SkyMcuPort
        )
        airlinkSkyConnection = airlinkSkyKey
        if (airlinkSkyKey != null) {
            UdpConnectionFactory.connect(airlinkSkyKey, airlinkSkyListener)
        }

        // 注册 Sky2 / RC2 数据监听并启动传输层
        transport.backupListener = airlinkSky2Listener
        transport.listener = rc2Listener
        transport.start(null)

        // Set once all links have been started, whatever their outcome; isConnect() reports this
        // lifecycle flag, not whether any link has succeeded.
        connected = true
    }

    // 断开所有链路
    override fun disconnect() {
        // In onlyAirLink mode no serial listener was registered, so the simulated link is closed
        // by calling onDisconnect directly, which stops the RcSession and may post the disconnect
        // notice.
        rcConnection?.let { key ->
            if (onlyAirLink) {
                rcListener.onDisconnect()
            } else {
                // Otherwise only the listener is detached from the key; this path posts no notice
                // itself, and none of the three states is reset until the next connect().
                SerialPortCommManager.removeListener(key, rcListener)
            }
        }
        // Clearing the key makes sendData drop later data for this link.
        rcConnection = null

        airlinkRcConnection?.let { key ->
            SerialPortCommManager.removeListener(key, airlinkRcListener)
        }
        airlinkRcConnection = null

        airlinkSkyConnection?.let { key ->
            UdpConnectionFactory.removeListener(key, airlinkSkyListener)
        }
        airlinkSkyConnection = null

        transport.stop()
        connected = false
    }

    // 根据链路类型发送数据
    override fun sendData(type: LinkType, data: ByteArray) {
        // Data for a link whose key is null, for RC in onlyAirLink mode, or for any other LinkType
        // is dropped without error.
        when (type) {
            LinkType.RC -> {
                val key = rcConnection
                if (key != null && !onlyAirLink) SerialPortCommManager.sendData(key, data)
            }
            LinkType.AIRLINK_RC -> {
                val key = airlinkRcConnection
                if (key != null) SerialPortCommManager.sendData(key, data)
            }
            LinkType.AIRLINK_SKY -> {
                val key = airlinkSkyConnection
                if (key != null) UdpConnectionFactory.sendData(key, data)
            }
            // RC2 goes straight to the transport, with no key check.
            LinkType.RC2 -> transport.sendData(data)
            // Sky2 goes to the sky unit's AT link, whose replies arrive as AIRLINK_SKY2.
            LinkType.AIRLINK_SKY2 -> TcpCommManager.sendData(transport.secondaryTarget, data)
            else -> Unit
        }
    }

    // 查询是否已建立连接
    override fun isConnect(): Boolean {
        return connected
    }

    // 当所有子链路都完成连接后触发一次总成功通知
    private fun tryNotifyConnected() {
        // NONE states are filtered out, but after connect() none remain NONE, so all three must be
        // CONNECTED. Example: rc CONNECTED, receiver CONNECTING, airlink CONNECTED posts nothing;
        // once the receiver succeeds all three match and the notice is posted.
        val states = listOf(rcState, receiverState, airlinkState)
            .filter { state -> state != ConnectState.NONE }
        // connectNotified starts true, so nothing is posted before the first connect(), and it
        // turns true again after the post, limiting the notice to one per cycle.
        if (states.all { it == ConnectState.CONNECTED }
            && !connectNotified) {
            // disconnectPending is armed only here, so onRcDisconnect can only follow a posted
            // onRcConnected.
            disconnectPending = true
            CallbackDispatcher.post {
                // callback is read when the posted block runs, not when it is posted.
                callback?.onRcConnected()
            }
            connectNotified = true
        }
    }

    // 连接失败时不做额外处理
    private fun onConnectFailed() = Unit

    // 断开事件统一收敛到回调线程
    private fun tryNotifyDisconnected() {
        // The flag is cleared after the first post, so further link drops in the same cycle post
        // nothing more.
        if (disconnectPending) {
            CallbackDispatcher.post {
                callback?.onRcDisconnect()
            }
            disconnectPending = false
        }
    }
}
