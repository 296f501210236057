/*
 * Events reported to the app. RCSDKManager passes the implementation to each session and calls
 * onRcConnectFail itself.
 */
package com.galbedex.rcsdk

import com.galbedex.rcsdk.common.error.SkyException

interface SDKManagerCallBack {
    /**
     * 遥控器连接成功时候的回调
     */
    fun onRcConnected()

    /**
     * 遥控器连接失败的回调
     */
    fun onRcConnectFail(e: SkyException?)

    /**
     * 遥控器断开的时候的回调
     */
    fun onRcDisconnect()
}
