/*
 * Holds one pending key request with its work and timeout task.
 */
package com.galbedex.rcsdk.async

import com.galbedex.rcsdk.airlink.KeyCall
import com.galbedex.rcsdk.key.info.KeyInfo
import java.util.TimerTask

data class RequestKey(val requestId: String, val keyInfo: KeyInfo<*>, val keyCall: KeyCall, val requestType: RequestType, val exec: Runnable, val timeoutTask: TimerTask, val callback:Any?){
    /**
     * Declared outside the constructor, so equals and hashCode ignore it.
     */
    val createdAt: Long = System.currentTimeMillis()
}
