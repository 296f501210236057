/*
 * Bundles the rc serial port, the air-link serial port and the two TCP links of an AtLinkHandler
 * into one connection, and routes traffic by LinkType. connect opens each link with its own
 * listener. Each listener hands incoming data to every caller in ListenerRegistry's snapshot and
 * pending keys whose linkTypes include that listener's type, and sendData picks the outgoing link
 * by type. Only the rc link drives state and the onRcConnected/onRcDisconnect callbacks, which are
 * posted through CallbackDispatcher at most once per connect. With onlyAirLink the rc port is not
 * opened and its listener is called directly.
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
import com.galbedex.rcsdk.log.Logger

class RcConnection(private val onlyAirLink: Boolean = false) : AbstractCallbackHolder() {

    private var rcHandle: SerialPortKey? = null
    private var airLinkHandle: SerialPortKey? = null

    /**
     * Starts true so checkAllConnected cannot report a connect before connect() has reset it.
     */
    private var connectNotified = true
    private var disconnectPending = false
    private var lastError: SkyException? = null

    /**
     * Set at the end of connect and cleared by disconnect whatever the ports report. isConnect
     * therefore tells whether connect is in effect, not whether any link is open.
     */
    private var connected = false
    /**
     * Tracks only the rc link; the air-link port and the AT links never change it.
     */
    private var state = ConnectState.NONE

    private var rcSession: RcSession? = null

    private val rcLinkListener = RcLinkListener(this)
    private val rc2Listener = Rc2Listener()
    private val airLinkSkyListener = AirLinkSkyListener()
    private val h20Listener = H20Listener()
    private val airLinkHandler = AtLinkHandler()

    override fun connect() {
        lastError = null
        // connectNotified false means onRcConnected is still owed for this connect, and
        // disconnectPending true means onRcDisconnect is owed. Both are reset so each connect reports
        // once.
        connectNotified = false
        disconnectPending = false

        rcHandle = SerialPortCommManager.newKey(RcConstants.msm1PathAlt, RcConstants.msm1BaudAlt)
        state = ConnectState.CONNECTING

        airLinkHandle = SerialPortCommManager.newKey(RcConstants.msm2PathAlt, RcConstants.msm2BaudAlt)

        // In onlyAirLink mode onConnectSuccess runs synchronously here. An RcSession starts, state
        // becomes CONNECTED and onRcConnected is posted before connect returns, with no serial
        // port opened for rc.
        rcHandle?.let {
            // in air-link-only mode the rc serial port is not opened
            if (onlyAirLink) {
                rcLinkListener.onConnectSuccess()
            } else {
                SerialPortCommManager.connect(it, rcLinkListener)
            }
        }

        airLinkHandle?.let {
            SerialPortCommManager.connect(it, h20Listener)
        }

        // The listeners are assigned before start, so lines and status reports from the AT links
        // have a destination as soon as they arrive.
        airLinkHandler.listener = rc2Listener
        airLinkHandler.backupListener = airLinkSkyListener
        airLinkHandler.start(null)

        connected = true
    }

    override fun disconnect() {
        rcHandle?.let {
            if (onlyAirLink) {
                rcLinkListener.onDisconnect()
            } else {
                SerialPortCommManager.removeListener(it, rcLinkListener)
            }
        }
        // With the handles cleared, later RC and AIRLINK_RC sends are dropped by the null checks
        // in sendData until the next connect.
        rcHandle = null

        airLinkHandle?.let {
            SerialPortCommManager.removeListener(it, h20Listener)
        }
        airLinkHandle = null

        airLinkHandler.stop()
        connected = false
    }

    override fun sendData(type: LinkType, data: ByteArray) {
        when (type) {
            LinkType.RC -> {
                rcHandle?.let {
                    // RC data is dropped in onlyAirLink mode, and any type without a branch is
                    // ignored.
                    if (!onlyAirLink) {
                        SerialPortCommManager.sendData(it, data)
                    }
                }
            }

            LinkType.AIRLINK_RC -> {
                airLinkHandle?.let {
                    SerialPortCommManager.sendData(it, data)
                }
            }

            LinkType.RC2 -> {
                airLinkHandler.sendToRc(data)
            }

            LinkType.AIRLINK_SKY -> {
                airLinkHandler.sendToAirLink(data)
            }

            else -> Unit
        }
    }

    override fun isConnect(): Boolean = connected

    private fun checkAllConnected() {
        // The list holds the single rc state, and NONE is filtered out. With NONE or CONNECTED the
        // check passes, while CONNECTING or CONNECTFAIL make it return.
        val statuses = listOf(state).filter { it != ConnectState.NONE }
        if (statuses.any { it != ConnectState.CONNECTED }) return

        if (!connectNotified) {
            // disconnectPending is set before the post, so onRcDisconnect can only follow an
            // onRcConnected. connectNotified stops repeated successes from posting again.
            disconnectPending = true
            CallbackDispatcher.post {
                callback?.onRcConnected()
            }
            connectNotified = true
        }
    }

    private fun fireDisconnectIfPending() {
        // Clearing the flag makes any further onDisconnect in the same cycle silent.
        if (disconnectPending) {
            CallbackDispatcher.post {
                callback?.onRcDisconnect()
            }
            disconnectPending = false
        }
    }

    private class RcLinkListener(
        private val owner: RcConnection
    ) : CommListener {

        override fun onConnectSuccess() {
            // Each successful rc connect starts a new RcSession whose output goes to
            // RcDataForwarder.
            owner.rcSession = RcSession().apply {
                listener = RcDataForwarder
                start()
            }
            owner.state = ConnectState.CONNECTED
            Logger.getDefault().debug("遥控器连接成功")
            owner.checkAllConnected()
        }

        override fun onConnectFail(e: SkyException?) {
            Logger.getDefault().error("遥控器连接失败：$e")
            owner.lastError = e
            // CONNECTFAIL makes checkAllConnected return early, and because disconnectPending
            // stays false no onRcDisconnect follows either.
            owner.state = ConnectState.CONNECTFAIL
            owner.onCleanup()
        }

        override fun onDisconnect() {
            owner.rcSession?.stop()
            Logger.getDefault().debug("遥控器断开连接")
            owner.fireDisconnectIfPending()
        }

        override fun onReadData(data: ByteArray?) {
            data ?: return
            // Raw rc bytes go only to the session. Callers see only what the session hands to
            // RcDataForwarder.
            owner.rcSession?.feed(data)
        }

        private object RcDataForwarder : (ByteArray) -> Unit {
            override fun invoke(data: ByteArray) {
                // Each caller's onReceive runs once for every LinkType.RC entry in its linkTypes,
                // with the whole array and its length. Snapshot callers and pending entries are
                // walked separately.
                ListenerRegistry.snapshotCallList()?.let { items ->
                    for (item in items) {
                        item.keyCall.run {
                            linkTypes.forEach { type ->
                                if (type == LinkType.RC) {
                                    onReceive(type, data, data.size)
                                }
                            }
                        }
                    }
                }
                ListenerRegistry.pendingKeys?.let { entries ->
                    for (entry in entries) {
                        entry.run {
                            entry.readKeyCall.run {
                                linkTypes.forEach { type ->
                                    if (type == LinkType.RC) {
                                        entry.readKeyCall.onReceive(type, data, data.size)
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    private class Rc2Listener : CommListener {
        override fun onConnectSuccess() {}
        override fun onConnectFail(e: SkyException?) {}
        override fun onDisconnect() {}

        /**
         * Receives each non-empty line from the AtLinkHandler primary target, plus its connectInfo
         * JSON status reports, and routes them to callers listening for RC2.
         */
        override fun onReadData(data: ByteArray?) {
            data ?: return

            ListenerRegistry.snapshotCallList()?.let { items ->
                for (item in items) {
                    item.keyCall.run {
                        linkTypes.forEach { type ->
                            if (type == LinkType.RC2) {
                                onReceive(type, data, data.size)
                            }
                        }
                    }
                }
            }
            ListenerRegistry.pendingKeys?.let { entries ->
                for (entry in entries) {
                    entry.run {
                        entry.readKeyCall.run {
                            linkTypes.forEach { type ->
                                if (type == LinkType.RC2) {
                                    entry.readKeyCall.onReceive(type, data, data.size)
                                }
                            }
                        }
                    }

                }
            }
        }
    }

    private class AirLinkSkyListener : CommListener {
        override fun onConnectSuccess() {}
        override fun onConnectFail(e: SkyException?) {}
        override fun onDisconnect() {}

        /**
         * Receives the secondary target's lines and the JSON quality updates built from ^DAPRI:
         * reports, routed under AIRLINK_SKY.
         */
        override fun onReadData(data: ByteArray?) {
            data ?: return

            ListenerRegistry.snapshotCallList()?.let { items ->
                for (item in items) {
                    item.keyCall.run {
                        linkTypes.forEach { type ->
                            if (type == LinkType.AIRLINK_SKY) {
                                onReceive(type, data, data.size)
                            }
                        }
                    }
                }
            }
            ListenerRegistry.pendingKeys?.let { entries ->
                for (entry in entries) {
                    entry.run {
                        entry.readKeyCall.run {
                            linkTypes.forEach { type ->
                                if (type == LinkType.AIRLINK_SKY) {
                                    entry.readKeyCall.onReceive(type, data, data.size)
                                }
                            }
                        }
                    }

                }
            }
        }
    }

    private class H20Listener : CommListener {
        /**
         * Air-link serial events are only logged; they do not touch state or the rc callbacks.
         */
        override fun onConnectSuccess() {
            Logger.getDefault().debug("H20无线模块串口打开成功")
        }

        override fun onConnectFail(e: SkyException?) {
            Logger.getDefault().debug("H20无线模块串口打开失败$e")
        }

        override fun onDisconnect() {
            Logger.getDefault().debug("H20无线模块串口断开")
        }

        /**
         * Raw air-link serial bytes are forwarded as read, without line splitting, under
         * AIRLINK_RC.
         */
        override fun onReadData(data: ByteArray?) {
            data ?: return
            ListenerRegistry.snapshotCallList()?.let { items ->
                for (item in items) {
                    item.keyCall.run {
                        linkTypes.forEach { type ->
                            if (type == LinkType.AIRLINK_RC) {
                                onReceive(type, data, data.size)
                            }
                        }
                    }
                }
            }
            ListenerRegistry.pendingKeys?.let { entries ->
                for (entry in entries) {
                    entry.run {
                        entry.readKeyCall.run {
                            linkTypes.forEach { type ->
                                if (type == LinkType.AIRLINK_RC) {
                                    entry.readKeyCall.onReceive(type, data, data.size)
                                }
                            }
                        }
                    }

                }
            }
        }
    }

    private fun onCleanup() {}
}
