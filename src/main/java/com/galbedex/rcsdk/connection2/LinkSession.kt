package com.galbedex.rcsdk.connection2

import com.galbedex.rcsdk.SDKManagerCallBack
import com.galbedex.rcsdk.airlink.LinkType

/**
 * 链路会话统一接口定义。
 *
 * 该接口用于抽象不同链路管理器在连接生命周期中的核心能力与回调绑定方式。
 *
 * 接口成员说明如下：
 * - `var callback: SDKManagerCallBack?`
 *   连接状态回调接收者，用于接收链路连接与断开的通知。
 * - `isConnect(): Boolean`
 *   判断当前链路是否处于已连接状态。
 * - `connect()`
 *   建立到目标设备源的连接。
 * - `disconnect()`
 *   断开当前连接并释放相关资源。
 * - `sendData(type, data)`
 *   按链路类型发送二进制数据。
 */
interface LinkSession {
    /** 当前链路会话的结果回调。 */
    var callback: SDKManagerCallBack?

    /**
     * 指示当前链路是否已建立有效连接。
     *
     * @return 已连接返回 `true`，否则返回 `false`
     */
    fun isConnect(): Boolean

    /**
     * 发起连接流程。
     */
    fun connect()

    /**
     * 断开当前链路连接。
     */
    fun disconnect()

    /**
     * 在指定链路类型上发送数据。
     *
     * @param type 发送时选择的链路类型
     * @param data 目标二进制数据载荷
     */
    fun sendData(type: LinkType, data: ByteArray)
}
