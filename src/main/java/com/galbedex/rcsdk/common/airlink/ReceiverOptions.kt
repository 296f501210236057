/*
 * Mutable holder pairing a receiver baud rate with an output mode, both UNKNOWN until set.
 */
package com.galbedex.rcsdk.common.airlink

class ReceiverOptions  {

    var baudRate: ReceiverBaudRate = ReceiverBaudRate.UNKNOWN

    var mode: ReceiverOutMode = ReceiverOutMode.UNKNOWN

    override fun toString(): String {
        return "ReceiverOptions(baudRate=$baudRate, mode=$mode)"
    }


}
