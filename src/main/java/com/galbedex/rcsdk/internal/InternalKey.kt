/*
 * Singleton holding internal SDK settings and keys. Setting the AR8030 log path also passes it to
 * AR8030Helper, and the serial-number key is built once in init on first access of the object.
 */
package com.galbedex.rcsdk.internal

import com.galbedex.rcsdk.airlink.RcLinkHandler
import com.galbedex.rcsdk.codec2.PrefixedStringCodec
import com.galbedex.rcsdk.internal.product.ar8030.AR8030Helper
import com.galbedex.rcsdk.key.info.KeyInfo

object InternalKey {

    var onlyAirLink: Boolean = false

    val keySerialNumber: KeyInfo<String>


    var ar8030LogPath:String? = null
        set(value) {
            field = value
            // Runs on every assignment, null included, which keeps the helper in step with the
            // stored field.
            AR8030Helper.setLogSave(value)
        }

    /**
     * Serial-number key that can be read and written through RcLinkHandler, only by the two listed
     * rctool packages.
     */
    init {
        keySerialNumber = KeyInfo.Builder()
            .setCanGet(true)
            .setCanSet(true)
            .build(
                keyId = "InternalKey_KeySerialNumber",
                cmdConverter = PrefixedStringCodec(),
                keyCall = RcLinkHandler::class.java,
                onlyAppIds = arrayOf("com.galbedex.rctool","com.galbedex.rctool.debug")
            )

    }

}
