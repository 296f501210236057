/*
 * Contract between a link and one key operation: the link hands in received bytes, send pushes
 * data down the link, emit sets the result, and notifySuccess or fail mark the operation finished.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.common.error.SkyException

interface KeyCall {
    /**
     * 链路收到数据
     */
    fun onReceive(linkType: LinkType, receiveData: ByteArray, size: Int)
    /**
     * 发送给链路，数据往链路下发
     */
    fun send(data: ByteArray)
    /**
     * 设置 KeyCall 的返回结果
     */
    fun emit(receiveData: ByteArray)
    val timeout: Long
    val linkTypes: Array<LinkType>
    val buffer: ByteArray
    /**
     * 通知该任务已完成
     */
    fun notifySuccess()

    /**
     * 通知该任务失败。
     * @param e 具体的异常信息.
     */
    fun fail(e: SkyException)

    /**
     * 设置完成回调。
     */
    fun setCompletionCallback(callback: ((SkyException?) -> Unit)?)
}
