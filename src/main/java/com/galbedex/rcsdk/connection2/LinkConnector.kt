/*
 * Presents the RC links through one connect, send and receive surface. connect opens the primary
 * and secondary UDP channels, or fakes their success in onlyAirLink mode, and starts an
 * H16VideoModule. Incoming bytes then flow through one listener per link type and are handed to
 * every registered call whose linkTypes include that type. Primary-channel data first passes
 * through an RcSession, while secondary-channel and video-module data is dispatched raw. connected
 * follows the primary channel's callbacks and is what isConnect reports.
 */
package com.galbedex.rcsdk.connection2

import android.content.Context
import com.galbedex.rcsdk.airlink.LinkType
import com.galbedex.rcsdk.async.ListenerRegistry
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.async.RcSession
import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.connection.UdpCommManager
import com.galbedex.rcsdk.log.Logger

/**
 * 通讯封装。屏蔽rc和rc2之间的通讯差异
 */
class LinkConnector(private val context: Context,private val onlyAirLink:Boolean=false):
    AbstractCallbackHolder(){
    //遥控器链路
    private val primaryChannel = UdpCommManager.newKey(RcConstants.uartAppName, RcConstants.uartEndpointName)
    //备用链路
    private val secondaryChannel = UdpCommManager.newKey(RcConstants.uart0AppName, "")
    //RC链路
    private var rcSession: RcSession?=null
    /**
     * Written only by ConnectListener. In onlyAirLink mode it becomes true from the faked success
     * in connect.
     */
    private var connected = false
    // H16图传模块
    private var linkModule: H16VideoModule? = null

    private val connectListener = ConnectListener()
    // ========= 将 AirLink/自定义模块 的数据直接往外分发（不走 RcSession 解析） =========
    private val rc2Router = Rc2Router()
    /**
     * Receives the module's listener replies, such as the pairing result and the signal JSON, and
     * dispatches them as AIRLINK_RC.
     */
    private val airLinkRcRouter = AirLinkRcRouter()
    /**
     * Receives the module's backupListener replies, which are the UART baudrate results, and
     * dispatches them as AIRLINK_SKY.
     */
    private val airLinkSkyRouter = AirLinkSkyRouter()

    override fun connect() {
        // No socket is opened in this mode. Both listeners are called directly, so a session
        // starts and onRcConnected fires as if the RC link were up.
        if(onlyAirLink){
            connectListener.onConnectSuccess()
            rc2Router.onConnectSuccess()
        }
        else{
            UdpCommManager.connect(primaryChannel, connectListener)
            UdpCommManager.connect(secondaryChannel, rc2Router)
        }
        // The H16 module starts in both modes. A failure is only logged and does not affect the RC
        // link. linkModule is assigned before start, so it stays set even if start throws.
        try {
            linkModule = H16VideoModule()
            // The routers are attached before start, so replies are routed from the module's first
            // callback on.
            linkModule?.listener = airLinkRcRouter
            linkModule?.backupListener = airLinkSkyRouter
            linkModule?.start(context)
        } catch (e: Exception) {
            Logger.getDefault().error("连接H16图传模块失败:$e")
        }
    }

    /**
     * In normal mode this only detaches the listeners. The method itself neither calls
     * onDisconnect nor stops rcSession.
     */
    override fun disconnect() {
        if(onlyAirLink){
            connectListener.onDisconnect()
            rc2Router.onDisconnect()
        }
        else{
            UdpCommManager.removeListener(primaryChannel, connectListener)
            UdpCommManager.removeListener(secondaryChannel, rc2Router)
        }
        try {
            linkModule?.stop()
        } catch (e: Exception) {
            Logger.getDefault().error("断开H16图传模块失败:$e")
        }
    }

    /**
     * Both AIRLINK types go to the same handler. The reply route depends on the command name, not
     * on linkType. RC2 sends go out on the RC channel, since the RC2 socket is bound with no peer
     * and only receives. RC data is dropped in onlyAirLink mode, and other link types are ignored.
     */
    override fun sendData(linkType: LinkType, data: ByteArray) {
        when(linkType){
            LinkType.RC, LinkType.RC2->{
                if(!onlyAirLink)
                    UdpCommManager.sendData(primaryChannel, data)
            }
            LinkType.AIRLINK_RC, LinkType.AIRLINK_SKY ->linkModule?.handleCommand(data)
            else -> {}
        }
    }

    override fun isConnect(): Boolean = connected

    inner class ConnectListener: CommListener {
        override fun onConnectSuccess() {
            connected = true
            // Each success builds a new session whose listener dispatches decoded RC data.
            rcSession = RcSession()
            // RC 数据按 RC 链路类型分发给已注册的回调
            rcSession?.listener = { rcData ->
                ListenerRegistry.snapshotCallList()?.forEach {
                    it.keyCall.linkTypes.forEach { type ->
                        if (type == LinkType.RC) {
                            it.keyCall.onReceive(type, rcData, rcData.size)
                        }
                    }
                }
                ListenerRegistry.pendingKeys?.forEach {
                    it.readKeyCall.linkTypes.forEach { type ->
                        if (type == LinkType.RC) {
                            it.readKeyCall.onReceive(type, rcData, rcData.size)
                        }
                    }
                }
            }
            // Started only after its listener is set.
            rcSession?.start()
            callback?.onRcConnected()
        }

        override fun onConnectFail(err: SkyException?) {
            // A failed connect only clears the flag; the callback is not notified.
            connected = false
        }

        override fun onDisconnect() {
            connected = false
            // Stops the decoder thread that the success started, as the other links do.
            rcSession?.stop()
            callback?.onRcDisconnect()
        }

        override fun onReadData(data: ByteArray?) {
            if (data == null) return
            // Bytes are fed to the session, not dispatched directly. Dispatch happens through the
            // listener set in onConnectSuccess. Before any success rcSession is null, so the data
            // is dropped.
            rcSession?.feed(data)
        }
    }

    // ====== 内部路由：把原始字节按链路类型分发给已注册的回调 ======
    private class Rc2Router : CommListener {
        /**
         * The secondary channel's connection state is ignored; only its data is used.
         */
        override fun onConnectSuccess() {}
        override fun onConnectFail(error: SkyException?) {}
        override fun onDisconnect() {}

        /**
         * Raw bytes are tagged RC2 with no session parsing, and go to every call and pending key
         * that lists RC2.
         */
        override fun onReadData(data: ByteArray?) {
            if (data == null) return
            ListenerRegistry.snapshotCallList()?.forEach {
                it.keyCall.linkTypes.forEach { type ->
                    if (type == LinkType.RC2) {
                        it.keyCall.onReceive(type, data, data.size)
                    }
                }
            }
            ListenerRegistry.pendingKeys?.forEach {
                it.readKeyCall.linkTypes.forEach { type ->
                    if (type == LinkType.RC2) {
                        it.readKeyCall.onReceive(type, data, data.size)
                    }
                }
            }
        }
    }

    private class AirLinkRcRouter : CommListener {
        override fun onConnectSuccess() {}
        override fun onConnectFail(error: SkyException?) {}
        override fun onDisconnect() {}

        /**
         * Same dispatch as Rc2Router, but for calls and keys that list AIRLINK_RC.
         */
        override fun onReadData(data: ByteArray?) {
            if (data == null) return
            ListenerRegistry.snapshotCallList()?.forEach {
                it.keyCall.linkTypes.forEach { type ->
                    if (type == LinkType.AIRLINK_RC) {
                        it.keyCall.onReceive(type, data, data.size)
                    }
                }
            }
            ListenerRegistry.pendingKeys?.forEach {
                it.readKeyCall.linkTypes.forEach { type ->
                    if (type == LinkType.AIRLINK_RC) {
                        it.readKeyCall.onReceive(type, data, data.size)
                    }
                }
            }
        }
    }

    private class AirLinkSkyRouter : CommListener {
        override fun onConnectSuccess() {}
        override fun onConnectFail(error: SkyException?) {}
        override fun onDisconnect() {}

        /**
         * Same dispatch as Rc2Router, but for calls and keys that list AIRLINK_SKY.
         */
        override fun onReadData(data: ByteArray?) {
            if (data == null) return
            ListenerRegistry.snapshotCallList()?.forEach {
                it.keyCall.linkTypes.forEach { type ->
                    if (type == LinkType.AIRLINK_SKY) {
                        it.keyCall.onReceive(type, data, data.size)
                    }
                }
            }
            ListenerRegistry.pendingKeys?.forEach {
                it.readKeyCall.linkTypes.forEach { type ->
                    if (type == LinkType.AIRLINK_SKY) {
                        it.readKeyCall.onReceive(type, data, data.size)
                    }
                }
            }
        }
    }
}
