/*
 * Opens a single serial link on the uart1 path and baud rate from RcConstants and reports its
 * connection to the holder's callback. connect creates the key, marks it CONNECTING and registers
 * rcListener. On success the listener starts an RcSession whose decoded bytes RcOnlyDataForwarder
 * hands to the ListenerRegistry calls and pending read keys that list LinkType.RC. onRcConnected
 * is posted once per connect, and onRcDisconnect only after it.
 */
package com.galbedex.rcsdk.connection2

import com.galbedex.rcsdk.airlink.LinkType
import com.galbedex.rcsdk.async.CallbackDispatcher
import com.galbedex.rcsdk.async.ListenerRegistry
import com.galbedex.rcsdk.async.RcSession
import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.connection.SerialPortCommManager
import com.galbedex.rcsdk.connection.SerialPortKey
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.log.Logger

class RcOnlyConnection : AbstractCallbackHolder() {
    private var connected = false
    private var rcTransport: RcSession? = null
    var rcLink: SerialPortKey? = null  //遥控器->Rc
    private var rcState = ConnectState.NONE

    /**
     * Starts true so that nothing is posted before the first connect; connect clears it.
     */
    private var connectNotified = true
    private var disconnectPending = false

    private var lastError: SkyException? = null

    override fun connect() {
        lastError = null
        connectNotified = false//是否连接回调
        disconnectPending = false//是否断开回调
        rcLink = SerialPortCommManager.newKey(RcConstants.uart1Path, RcConstants.uart1Baud)
        rcState = ConnectState.CONNECTING
        rcLink?.let {
            SerialPortCommManager.connect(it, rcListener)
        }
        // Set before the serial link reports success; isConnect returns only this flag.
        connected = true
    }

    /**
     * Only removes the listener and drops the key. Stopping rcTransport and posting onRcDisconnect
     * happen in rcListener.onDisconnect, not here.
     */
    override fun disconnect() {
        rcLink?.let {
            SerialPortCommManager.removeListener(it, rcListener)
        }
        rcLink = null
        connected = false
    }

    /**
     * Only LinkType.RC is sent; other types, or a call made after disconnect cleared rcLink, send
     * nothing.
     */
    override fun sendData(type: LinkType, data: ByteArray) {
        when (type) {
            LinkType.RC -> {
                rcLink?.let {
                    SerialPortCommManager.sendData(it, data)
                }
            }

            else -> {}
        }
    }

    override fun isConnect(): Boolean {
        return connected
    }

    private val rcListener =
        object : CommListener {
            override fun onConnectSuccess() {
                rcTransport = RcSession()
                rcTransport?.listener = RcOnlyDataForwarder
                rcTransport?.start()
                rcState = ConnectState.CONNECTED
                Logger.getDefault().debug("遥控器连接成功")
                notifyIfAllConnected()
            }

            override fun onConnectFail(error: SkyException?) {
                Logger.getDefault().error("遥控器连接失败：$error")
                lastError = error
                rcState = ConnectState.CONNECTFAIL
                onConnectFailure()
            }

            override fun onDisconnect() {
                rcTransport?.stop()
                Logger.getDefault().debug("遥控器断开连接")
                notifyDisconnectIfNeeded()
            }

            // Raw serial bytes go through rcTransport, which calls RcOnlyDataForwarder. Bytes that
            // arrive before onConnectSuccess creates the session are dropped.
            override fun onReadData(data: ByteArray?) {
                if (data == null) return
                rcTransport?.feed(data)
            }
        }


    /**
     * With one link the list holds only rcState, so the callback fires when that state is
     * CONNECTED and connectNotified is false. A CONNECTFAIL state blocks it until the next
     * connect.
     */
    private fun notifyIfAllConnected() {
        val states = ArrayList<ConnectState>()
        if (rcState != ConnectState.NONE){
            states.add(rcState)
        }

        //所有连接状态都是连接成功状态,而且还没有返回连接状态:回调连接状态给上层
        if (states.all { it == ConnectState.CONNECTED }) {
            if (!connectNotified) {
                disconnectPending = true
                CallbackDispatcher.post {callback?.onRcConnected() }
                connectNotified = true
            }
        }
    }


    private fun onConnectFailure() {

    }

    //可能是未连接直接断开,需要判断是否之前回调了连接状态,是才回调断开
    private fun notifyDisconnectIfNeeded() {
        // Clearing the flag makes the disconnect callback fire at most once per reported connect.
        if (disconnectPending) {
            CallbackDispatcher.post {callback?.onRcDisconnect() }
            disconnectPending=false
        }
    }

    private object RcOnlyDataForwarder : (ByteArray) -> Unit {
        override fun invoke(bytes: ByteArray) {
            ListenerRegistry.snapshotCallList()?.forEach {
                val call = it.keyCall
                call.linkTypes.forEach { linkType ->
                    if (linkType == LinkType.RC) {
                        call.onReceive(linkType, bytes, bytes.size)
                    }
                }
            }
            ListenerRegistry.pendingKeys?.forEach {
                it.readKeyCall.linkTypes.forEach { linkType ->
                    if (linkType == LinkType.RC) {
                        it.readKeyCall.onReceive(linkType, bytes, bytes.size)
                    }
                }
            }
        }
    }
}
