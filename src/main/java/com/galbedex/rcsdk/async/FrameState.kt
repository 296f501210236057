package com.galbedex.rcsdk.async

/**
 * Mutable frame fields, all zero at start; prefix holds 15 bytes.
 */
class FrameState {
    var phase: Int = 0
    var index = 0
    var count: Int = 0
    var prefixOffset: Int = 0
    var step: Int = 0
    var prefix: ByteArray = ByteArray(15)
    var headerByte: Byte = 0
    var length: Int = 0
    var received: Int = 0
    var computedCheckByte: Byte = 0
}
