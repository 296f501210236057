/*
 * Reuses the AT command handling of AtCommandKeyCall2, but sends and listens on AIRLINK_RC.
 */
package com.galbedex.rcsdk.airlink

@Deprecated("使用CommonAirLinkKeyCall2替代")
class AirlinkRcAtKeyCall : AtCommandKeyCall2() {
    override val linkTypes: Array<LinkType>
        get() = arrayOf(LinkType.AIRLINK_RC)
}
