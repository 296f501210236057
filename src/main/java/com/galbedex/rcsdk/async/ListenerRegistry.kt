/*
 * Process-wide shared state for outstanding key requests and the active link, kept as
 * unsynchronized HashMaps, a synchronized ListenerKey list and mutable device fields.
 */
package com.galbedex.rcsdk.async

import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.connection2.LinkSession
import java.util.Collections
import java.util.HashMap
import java.util.LinkedList

object ListenerRegistry {
    val registryLock: Any = Any()
    val listenersByKey: HashMap<String, MutableList<RequestKey>> =
        HashMap<String, MutableList<RequestKey>>()
    val pendingKeys = Collections.synchronizedList(LinkedList<ListenerKey>())
    val keyCalls: HashMap<String, RequestKey> = HashMap<String, RequestKey>()
    var activeLink: LinkSession? = null
    var deviceType: DeviceType = DeviceType.UNKNOWN
    var deviceName: String = ""

    /**
     * Copies the values under registryLock so callers can iterate without holding the lock; it
     * returns null, not an empty list, when keyCalls is empty.
     */
    fun snapshotCallList(): MutableList<RequestKey>? {
        var copy: LinkedList<RequestKey>? = null
        synchronized(registryLock) {
            for (entry in keyCalls.entries) {
                if (copy == null) {
                    copy = LinkedList<RequestKey>()
                }
                copy!!.add(entry.value)
            }
        }
        return copy
    }
}
