/*
 * Same reply matching as RcLinkHandler, but waits 500 ms instead of 100 ms.
 */
package com.galbedex.rcsdk.airlink

class SlowRcLinkHandler: RcLinkHandler(){
    override val timeout: Long
        get() = 500L
}
