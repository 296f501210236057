/*
 * Passes every chunk received on RC2 through unchanged as the result and completes immediately,
 * turning any exception into a failure. It sends nothing.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.common.error.SkyException

class Rc2RawKeyCall : BaseLinkHandler() {
    override fun onReceive(
        linkType: LinkType,
        receiveData: ByteArray,
        size: Int,
    ) {
        try {
            emit(receiveData)
            notifySuccess()
        } catch (e: Exception) {
            fail(SkyException(0, e.toString()))
        }
    }

    override fun send(data: ByteArray) {

    }

    override val linkTypes: Array<LinkType>
        get() = arrayOf(LinkType.RC2)
}
