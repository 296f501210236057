/*
 * Value record pairing a key id and KeyCall with its KeyListener and timeout TimerTask.
 */
package com.galbedex.rcsdk.async

import com.galbedex.rcsdk.airlink.KeyCall
import com.galbedex.rcsdk.common.callback.KeyListener
import java.util.TimerTask

data class ListenerKey(
    val readKeyId: String,
    val readKeyCall: KeyCall,
    val readKeyListener: KeyListener<*>,
    val readTimeout: TimerTask
)
