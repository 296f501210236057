/*
 * Opens the RC serial port through SerialPortCommManager, unless onlyAirLink is set, and opens an
 * AirLinkManager for air-link traffic. Serial bytes are fed into an RcSession, and its parsed
 * frames go to listeners registered for LinkType.RC. Air-link frames reach their listeners through
 * AirLinkForwarder. Connect and disconnect notices are posted through CallbackDispatcher, and
 * onRcDisconnect is posted only after an onRcConnected.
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

class RcConnector(val onlyAirLink: Boolean = false) : AbstractCallbackHolder() {
    /**
     * Starts true so that no connect notice fires before connect() clears it.
     */
    private var connectNotified = true
    /**
     * Set only when onRcConnected is posted, so a disconnect notice always follows a connect
     * notice.
     */
    private var disconnectPending = false
    private var lastError: SkyException? = null
    private var transportHandle: SerialPortKey? = null
    private var state = ConnectState.NONE
    private var dataChannel: RcSession? = null
    /**
     * Becomes true in connect() even when no serial handle was obtained or the air link failed to
     * open.
     */
    private var connected = false
    var imageTransmitter: AirLinkManager? = null
        private set
    private val commListener = object : CommListener {
        override fun onConnectSuccess() {
            // Each successful connect gets a fresh session, and the listener is attached before
            // start().
            dataChannel = RcSession()
            // Forwards data parsed from the RC link to every listener registered for LinkType.RC
            dataChannel?.listener = { data ->
                ListenerRegistry.snapshotCallList()?.let { list ->
                    for (requestKey in list) {
                        val keyCall = requestKey.keyCall
                        val linkTypes = keyCall.linkTypes
                        for (type in linkTypes) {
                            if (type == LinkType.RC) {
                                keyCall.onReceive(
                                    type, // 数据类型
                                    data, // 接收到的数据
                                    data.size, // 接收到数据的长度
                                )
                            }
                        }
                    }
                }
                ListenerRegistry.pendingKeys?.let { keys ->
                    for (key in keys) {
                        val linkTypes = key.readKeyCall.linkTypes
                        for (type in linkTypes) {
                            if (type == LinkType.RC) {
                                key.readKeyCall.onReceive(
                                    type, // 数据类型
                                    data, // 接收到的数据
                                    data.size, // 接收到数据的长度
                                )
                            }
                        }
                    }
                }
            }
            dataChannel?.start()
            // State must be CONNECTED before notifyRcConnectedIfReady runs, because that method
            // checks it.
            state = ConnectState.CONNECTED
            Logger.getDefault().debug("遥控器连接成功")
            notifyRcConnectedIfReady()
        }

        override fun onConnectFail(exception: SkyException?) {
            lastError = exception
            state = ConnectState.CONNECTFAIL
            onConnectFailed()
        }

        override fun onDisconnect() {
            dataChannel?.stop()
            Logger.getDefault().debug("遥控器断开连接")
            notifyRcDisconnectIfNeeded()
        }

        override fun onReadData(data: ByteArray?) {
            if (data == null) {
                return
            }
            // dataChannel is null until onConnectSuccess, so bytes that arrive earlier are
            // dropped.
            dataChannel?.feed(data)
        }
    }

    private val airLinkListener = AirLinkForwarder()

    override fun connect() {
        lastError = null
        connectNotified = false
        disconnectPending = false
        SerialPortCommManager.let { pool ->
            val handle = pool.newKey(RcConstants.uart0Path, RcConstants.uart0Baud)
            transportHandle = handle
            state = ConnectState.CONNECTING
            if (handle != null) {
                // In air-link-only mode the serial port is not opened
                if (onlyAirLink) commListener.onConnectSuccess()
                else pool.connect(handle, commListener)
            }
        }
        connected = true
        // An air-link open failure is only logged; connected stays true.
        try {
            AirLinkManager().also {
                imageTransmitter = it
                it.listener = airLinkListener
            }
            imageTransmitter?.open()
        } catch (e: Exception) {
            Logger.getDefault().error("连接G12图传模块失败:$e")
        }
    }

    override fun disconnect() {
        transportHandle?.let {
            // In air-link-only mode onDisconnect is called directly, which stops the session and
            // posts onRcDisconnect if it is pending.
            if (onlyAirLink) commListener.onDisconnect()
            else
                SerialPortCommManager.removeListener(it, commListener)
        }
        transportHandle = null
        connected = false
        imageTransmitter?.close()
    }

    override fun sendData(type: LinkType, data: ByteArray) {
        when (type) {
            LinkType.RC ->
                transportHandle?.takeIf { !onlyAirLink }?.let {
                    SerialPortCommManager.sendData(it, data)
                }

            LinkType.AIRLINK_RC ->
                imageTransmitter?.handleCommand(data)

            else -> {}
        }
    }


    private fun notifyRcConnectedIfReady() {
        // The list holds at most one state and is empty for NONE. So NONE or CONNECTED passes the
        // check, while CONNECTING or CONNECTFAIL returns early.
        val states = arrayListOf<ConnectState>().apply {
            if (state != ConnectState.NONE) add(state)
        }

        if (states.any { it != ConnectState.CONNECTED }) return

        if (!connectNotified) {
            // Arms the single matching disconnect notice.
            disconnectPending = true
            CallbackDispatcher.post {
                callback?.onRcConnected()
            }
            connectNotified = true
        }
    }

    private fun notifyRcDisconnectIfNeeded() {
        if (disconnectPending) {
            CallbackDispatcher.post {
                callback?.onRcDisconnect()
            }
            disconnectPending = false
        }
    }


    override fun isConnect() = connected
    /**
     * A failure is kept only in lastError and state; no callback is posted for it.
     */
    private fun onConnectFailed() = Unit
}
