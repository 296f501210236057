/*
 * Binds RcLinkHandler's inherited behaviour to the AIRLINK_SKY link.
 */
package com.galbedex.rcsdk.airlink

class AirlinkSkyKeyCall() : RcLinkHandler() {
    override val linkTypes: Array<LinkType>
        get() = arrayOf(LinkType.AIRLINK_SKY)
}
