/*
 * Names each link a handler can bind to through its linkTypes.
 */
package com.galbedex.rcsdk.airlink

enum class LinkType {
    RC,
    RC2,
    AIRLINK_RC,
    AIRLINK_SKY,
    AIRLINK_SKY2,
}
