/*
 * Holds the SDK's single remote-controller session and drives its life cycle. initSDK must come
 * first: it stores the application context, callback and device type, and without it connectToRC
 * finds no device type and does nothing. connectToRC copies the config from setConfig into
 * RcConstants, builds the session class chosen by device type, publishes it in ListenerRegistry
 * and connects it. disconnectRC tears down that session, every tracked pipeline and all transport
 * managers.
 */
package com.galbedex.rcsdk

import android.annotation.SuppressLint
import android.content.Context

import com.galbedex.rcsdk.async.CallbackDispatcher
import com.galbedex.rcsdk.async.ListenerRegistry
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.SDKConfig
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.connection.SerialPortCommManager
import com.galbedex.rcsdk.connection.TcpCommManager
import com.galbedex.rcsdk.connection.UdpConnectionFactory
import com.galbedex.rcsdk.connection.UsbSerialConnectionFactory
import com.galbedex.rcsdk.connection2.DualLinkConnection
import com.galbedex.rcsdk.connection2.LinkConnector
import com.galbedex.rcsdk.connection2.LinkSession
import com.galbedex.rcsdk.connection2.RcConnection
import com.galbedex.rcsdk.connection2.RcConnector
import com.galbedex.rcsdk.connection2.RcLinkManager
import com.galbedex.rcsdk.connection2.RcOnlyConnection
import com.galbedex.rcsdk.internal.InternalKey
import com.galbedex.rcsdk.internal.product.ar8030.AR8030Helper
import com.galbedex.rcsdk.utils.RCSDKUtils

/**
 * 主管理类，初始化SDK
 */
@SuppressLint("StaticFieldLeak")
object RCSDKManager {

    /**
     * Null until initSDK runs; getDeviceType reports that as UNKNOWN.
     */
    private var deviceType: DeviceType? = null
    private var callback: SDKManagerCallBack? = null
    /**
     * The current session. disconnectRC leaves it set, so the next connectToRC checks its
     * isConnect before building a new one.
     */
    private var product: LinkSession? = null
    private var context: Context? = null
    private var sdkConfig: SDKConfig? = null

    fun getDeviceType(): DeviceType {
        return deviceType ?: DeviceType.UNKNOWN
    }

    /**
     * ListenerRegistry always gets a non-null type, with UNKNOWN in place of null, while the local
     * field keeps null.
     */
    private fun setDeviceType(type: DeviceType?) {
        ListenerRegistry.deviceType = type ?: DeviceType.UNKNOWN
        deviceType = type
    }

    private fun startConnectToRC() {
        // The session is published to ListenerRegistry before connect() is called on it.
        ListenerRegistry.activeLink = product
        product?.connect()
    }

    /**
     * 初始化SDK
     * @param context 外部的APP on create的context
     * @param callback 初始化回调
     */
    fun initSDK(context: Context, callback: SDKManagerCallBack) {
        // Only the application context is stored, so this long-lived object does not hold on to an
        // Activity.
        UsbSerialConnectionFactory.setContext(context.applicationContext)
        setDeviceType(RCSDKUtils.getDeviceType())
        ListenerRegistry.deviceName = context.packageName
        this.context = context.applicationContext
        this.callback = callback
        AR8030Helper.initGlobalVar()
    }

    fun setMainThreadCallBack(mainThreadCallBack: Boolean) {
        CallbackDispatcher.setMainThreadCallBack(mainThreadCallBack)
    }

    fun setConfig(sdkConfig: SDKConfig) {
        this.sdkConfig = sdkConfig
    }

    @Throws(CloneNotSupportedException::class)
    fun connectToRC() {
        if (product?.isConnect() == true) {
            return
        }
        // The config is cloned at connect time, so later setConfig calls take effect only on the
        // next connect. If setConfig was never called, RcConstants gets null.
        RcConstants.sdkConfig = sdkConfig?.clone()
        when (deviceType) {
            DeviceType.H12 -> {
                // Each branch hands the stored callback to the new session, so the session reports
                // connection events itself.
                product = RcOnlyConnection().apply {
                    this.callback = this@RCSDKManager.callback
                }
                startConnectToRC()
            }
            DeviceType.H12Pro -> {
                product = DualLinkConnection(InternalKey.onlyAirLink).apply {
                    this.callback = this@RCSDKManager.callback
                }
                startConnectToRC()
            }
            DeviceType.G12 -> {
                product = RcConnector(InternalKey.onlyAirLink).apply {
                    this.callback = this@RCSDKManager.callback
                }
                startConnectToRC()
            }
            DeviceType.H16 -> {
                val ctx = context
                // H16 needs the context from initSDK, and without it a failure is posted instead.
                // The callback also comes from initSDK, so it may be null too, and then the
                // failure reaches no one.
                if (ctx == null) {
                    CallbackDispatcher.post {
                        callback?.onRcConnectFail(SkyException(0, "fail"))
                    }
                    return
                }
                product = LinkConnector(ctx, InternalKey.onlyAirLink).apply {
                    this.callback = this@RCSDKManager.callback
                }
                startConnectToRC()
            }
            DeviceType.H20 -> {
                product = RcConnection(InternalKey.onlyAirLink).apply {
                    this.callback = this@RCSDKManager.callback
                }
                startConnectToRC()
            }
            DeviceType.H30 -> {
                product = RcLinkManager(InternalKey.onlyAirLink).apply {
                    this.callback = this@RCSDKManager.callback
                }
                startConnectToRC()
            }
            DeviceType.UNKNOWN -> {
                CallbackDispatcher.post {
                    callback?.onRcConnectFail(SkyException(0, "Not yet implemented"))
                }
            }
            else -> {}
        }
    }

    fun disconnectRC() {
        // The order is: stop the session, clear the registry, detach each tracked pipeline using a
        // copy of the list, then have every transport manager disconnect all its connections.
        product?.disconnect()
        ListenerRegistry.activeLink = null
        for (pipeline in PipelineManager.getPipelines()) {
            PipelineManager.disconnectPipeline(pipeline)
        }
        SerialPortCommManager.disconnectAll()
        UdpConnectionFactory.disconnectAll()
        TcpCommManager.disconnectAll()
        UsbSerialConnectionFactory.disconnectAll()
    }
}
