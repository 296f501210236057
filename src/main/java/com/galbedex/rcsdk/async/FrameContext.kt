/*
 * Holds a replaceable FrameState together with a 1024-byte buffer.
 */
package com.galbedex.rcsdk.async

class FrameContext {
    var state = FrameState()
    var buffer = ByteArray(1024)
}
