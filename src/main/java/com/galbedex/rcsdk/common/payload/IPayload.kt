/*
 * Contract each payload implements: it reports its type and index, takes inbound bytes through
 * onReadData, sends through writeData, and reacts to connection changes.
 */
package com.galbedex.rcsdk.common.payload

import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.PayloadIndexType

interface IPayload {
    val payloadType: PayloadType

    val payloadIndexType: PayloadIndexType

    fun onReadData(data: ByteArray)

    fun writeData(data: ByteArray)

    fun onConnected()

    fun onDisconnect()

    fun isConnected(): Boolean

    val connectId: String

    var commListener: CommListener?

    var payloadInterceptor: PayloadInterceptor?
}
