/*
 * Manages three links to the remote-control hardware at once: a serial port and two UDP endpoints
 * whose paths, addresses and ports come from RcConstants. When onlyAirLink is set, the serial side
 * is simulated instead of opened. connect creates the keys, marks every link CONNECTING and opens
 * them. Each link's CommListener records its state and calls notifyIfAllConnected, which posts
 * onRcConnected once every started link is CONNECTED. Serial bytes pass through an RcSession to
 * RcDataForwarder, while UDP bytes go straight to the ListenerRegistry calls whose linkTypes
 * include that link. onRcDisconnect is posted only after an onRcConnected, and at most once per
 * connect.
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
import com.galbedex.rcsdk.connection.UdpConnectionFactory
import com.galbedex.rcsdk.connection.UdpKey
import com.galbedex.rcsdk.log.Logger

/**
 * When onlyAirLink is true the serial port is never opened: connect and disconnect call rcListener
 * directly, and RC sends are dropped, so only the two UDP links carry traffic.
 */
class DualLinkConnection(private val onlyAirLink: Boolean = false) : AbstractCallbackHolder() {
    private var connected = false
    private var rcTransport: RcSession? = null
    var rcLink: SerialPortKey? = null  //遥控器->Rc
    private var rcState = ConnectState.NONE

    //接收机
    private var skyState = ConnectState.NONE
    var skyLink: UdpKey? = null

    //遥控器传输模块
    private var airlinkRcState: ConnectState = ConnectState.NONE
    var airlinkRcLink: UdpKey? = null

    private var lastError: SkyException? = null
    /**
     * Starts true so that notifyIfAllConnected posts nothing before the first connect, even though
     * an empty state list counts as all connected.
     */
    private var connectNotified = true
    /**
     * Set only once onRcConnected has been posted; the first onDisconnect from any of the three
     * links then posts onRcDisconnect and clears it.
     */
    private var disconnectPending = false

    override fun connect() {
        lastError = null
        connectNotified = false//是否连接回调
        disconnectPending = false//是否断开回调
        rcLink = SerialPortCommManager.newKey(RcConstants.uart0Path, RcConstants.uart0Baud)
        skyLink =
            UdpConnectionFactory.createKey(
                RcConstants.h12ProAirLinkBindPort,
                RcConstants.resolveH12ProSkyIp(),
                RcConstants.h12ProSkyAirLinkPort,
            )
        airlinkRcLink =
            UdpConnectionFactory.createKey(
                RcConstants.h12ProAirLinkBindPort,
                RcConstants.resolveH12ProRcIp(),
                RcConstants.h12ProRcAirLinkPort,
            )
        // All three states become CONNECTING before any link is opened. In onlyAirLink mode
        // rcListener.onConnectSuccess runs synchronously just below, and because sky and airlinkRc
        // are still CONNECTING it cannot post onRcConnected early.
        rcState = ConnectState.CONNECTING
        skyState = ConnectState.CONNECTING
        airlinkRcState = ConnectState.CONNECTING

        rcLink?.let {
            if (onlyAirLink) {
                rcListener.onConnectSuccess()
            } else {
                SerialPortCommManager.connect(it, rcListener)
            }
        }

        skyLink?.let { UdpConnectionFactory.connect(it, skyListener) }
        airlinkRcLink?.let { UdpConnectionFactory.connect(it, airlinkRcListener) }
        // Set whether or not any link succeeds; isConnect reports only this flag.
        connected = true
    }

    /**
     * Detaches the listeners instead of waiting for link callbacks. Only in onlyAirLink mode is an
     * onDisconnect delivered from here, which stops rcTransport and may post onRcDisconnect. The
     * three state fields keep their last values until the next connect.
     */
    override fun disconnect() {
        rcLink?.let {
            if (onlyAirLink) {
                rcListener.onDisconnect()
            } else {
                SerialPortCommManager.removeListener(it, rcListener)
            }
        }
        rcLink = null

        skyLink?.let { UdpConnectionFactory.removeListener(it, skyListener) }
        skyLink = null

        airlinkRcLink?.let { UdpConnectionFactory.removeListener(it, airlinkRcListener) }
        airlinkRcLink = null
        connected = false
    }

    /**
     * Routes data by link type. RC data is dropped when onlyAirLink is set, and any other
     * LinkType, or a key cleared by disconnect, sends nothing.
     */
    override fun sendData(type: LinkType, data: ByteArray) {
        when (type) {
            LinkType.RC -> {
                rcLink?.let {
                    if (!onlyAirLink) {
                        SerialPortCommManager.sendData(it, data)
                    }
                }
            }

            LinkType.AIRLINK_SKY -> {
                skyLink?.let { UdpConnectionFactory.sendData(it, data) }
            }

            LinkType.AIRLINK_RC -> {
                airlinkRcLink?.let { UdpConnectionFactory.sendData(it, data) }
            }

            else -> {}
        }
    }

    override fun isConnect(): Boolean {
        return connected
    }

    /**
     * Serial-link listener. On success it creates and starts a fresh RcSession whose output goes
     * to RcDataForwarder, and raw reads are fed into that session rather than dispatched directly.
     */
    private val rcListener =
        object : CommListener {
            override fun onConnectSuccess() {
                rcTransport = RcSession()
                rcTransport?.listener = RcDataForwarder
                rcTransport?.start()
                rcState = ConnectState.CONNECTED
                Logger.getDefault().debug("遥控器连接成功")
                notifyIfAllConnected()
            }

            override fun onConnectFail(error: SkyException?) {
                // A failed link leaves CONNECTFAIL in the state list, so notifyIfAllConnected
                // cannot post onRcConnected until the next connect resets the states.
                lastError = error
                rcState = ConnectState.CONNECTFAIL
                onConnectFailure()
            }

            override fun onDisconnect() {
                rcTransport?.stop()
                Logger.getDefault().debug("遥控器断开连接")
                notifyDisconnectIfNeeded()
            }

            override fun onReadData(data: ByteArray?) {
                if (data == null) return
                rcTransport?.feed(data)
            }
        }

    private val skyListener =
        object : CommListener {
            override fun onConnectSuccess() {
                skyState = ConnectState.CONNECTED
                Logger.getDefault().debug("接收机传输模块连接成功")
                notifyIfAllConnected()
            }

            override fun onConnectFail(error: SkyException?) {
                lastError = error
                skyState = ConnectState.CONNECTFAIL
                onConnectFailure()
            }

            override fun onDisconnect() {
                Logger.getDefault().debug("接收机传输模块断开")
                notifyDisconnectIfNeeded()
            }

            // Hands each non-null UDP packet, with its full length, to every registered call and
            // pending read key that lists AIRLINK_SKY. A call listing AIRLINK_SKY twice receives
            // the packet twice.
            override fun onReadData(data: ByteArray?) {
                if (data == null) return
                ListenerRegistry.snapshotCallList()?.forEach {
                    val call = it.keyCall
                    call.linkTypes.forEach { linkType ->
                        if (linkType == LinkType.AIRLINK_SKY) {
                            call.onReceive(linkType, data, data.size)
                        }
                    }
                }
                ListenerRegistry.pendingKeys?.forEach {
                    it.readKeyCall.linkTypes.forEach { linkType ->
                        if (linkType == LinkType.AIRLINK_SKY) {
                            it.readKeyCall.onReceive(linkType, data, data.size)
                        }
                    }
                }
            }
        }

    private val airlinkRcListener =
        object : CommListener {
            override fun onConnectSuccess() {
                airlinkRcState = ConnectState.CONNECTED
                Logger.getDefault().debug("遥控器传输模块连接成功")
                notifyIfAllConnected()
            }

            override fun onConnectFail(error: SkyException?) {
                lastError = error
                airlinkRcState = ConnectState.CONNECTFAIL
                onConnectFailure()
            }

            override fun onDisconnect() {
                Logger.getDefault().debug("遥控器传输模块断开")
                notifyDisconnectIfNeeded()
            }

            // Same dispatch as the sky listener, filtered on AIRLINK_RC.
            override fun onReadData(data: ByteArray?) {
                if (data == null) return
                ListenerRegistry.snapshotCallList()?.forEach {
                    val call = it.keyCall
                    call.linkTypes.forEach { linkType ->
                        if (linkType == LinkType.AIRLINK_RC) {
                            call.onReceive(linkType, data, data.size)
                        }
                    }
                }
                ListenerRegistry.pendingKeys?.forEach {
                    it.readKeyCall.linkTypes.forEach { linkType ->
                        if (linkType == LinkType.AIRLINK_RC) {
                            it.readKeyCall.onReceive(linkType, data, data.size)
                        }
                    }
                }
            }
        }

    /**
     * Collects the states of the links that were started (not NONE) and posts onRcConnected only
     * when all of them are CONNECTED. Example: rc CONNECTED, sky CONNECTED, airlinkRc CONNECTING
     * gives false. When airlinkRc then succeeds all three match, the callback is posted, and
     * connectNotified blocks any repeat.
     */
    private fun notifyIfAllConnected() {
        val states = ArrayList<ConnectState>()
        if (rcState != ConnectState.NONE){
            states.add(rcState)
        }
        if (skyState != ConnectState.NONE){
            states.add(skyState)
        }
        if (airlinkRcState != ConnectState.NONE) {
            states.add(airlinkRcState)
        }
        //所有连接状态都是连接成功状态,而且还没有返回连接状态:回调连接状态给上层
        if (states.all { it == ConnectState.CONNECTED }) {
            if (!connectNotified) {
                // Armed before posting, so a disconnect that arrives right after the connect is
                // still reported.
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
        if (disconnectPending) {
            CallbackDispatcher.post {callback?.onRcDisconnect() }
            disconnectPending=false
        }
    }

    /**
     * Receives the bytes produced by RcSession and dispatches them to the registered calls and
     * pending read keys that list LinkType.RC.
     */
    private object RcDataForwarder : (ByteArray) -> Unit {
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
