package com.galbedex.rcsdk.async

import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.connection2.LinkSession
import java.util.Collections
import java.util.HashMap
import java.util.LinkedList

object ListenerRegistry {
    val registryLock: Any = Any()
    val listenersByKey: HashMap<String, MutableList<ListenerEntry>> =
        HashMap<String, MutableList<ListenerEntry>>()
    val pendingKeys = Collections.synchronizedList(LinkedList<ListenerKey>())
    val keyCallsByName: HashMap<String, ListenerEntry> = HashMap<String, ListenerEntry>()
    var activeLink: LinkSession? = null
    var deviceType: DeviceType = DeviceType.UNKNOWN
    var deviceName: String = ""

    /**
     * Returns null rather than an empty list when nothing is registered; the copy lets callers
     * iterate without holding registryLock.
     */
    fun snapshotCallList(): MutableList<ListenerEntry>? {
        var copy: LinkedList<ListenerEntry>? = null
        synchronized(registryLock) {
            for (entry in keyCallsByName.entries) {
                if (copy == null) {
                    copy = LinkedList<ListenerEntry>()
                }
                copy!!.add(entry.value)
            }
        }
        return copy
    }
}
