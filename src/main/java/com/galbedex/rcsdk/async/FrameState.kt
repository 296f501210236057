package com.galbedex.rcsdk.async

/**
 * Mutable frame fields, all zero at start; payload holds 15 bytes.
 */
class FrameState {
    var type: Int = 0
    var index = 0
    var count: Int = 0
    var offset: Int = 0
    var size: Int = 0
    var payload: ByteArray = ByteArray(15)
    var checksum: Byte = 0
    var status: Int = 0
    var flags: Int = 0
    var mode: Byte = 0
}
