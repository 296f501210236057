/*
 * Gives each frame marker its byte: 'A', 'T', '+' and 0x0D.
 */
package com.galbedex.rcsdk.aicamera

enum class FrameMarker(val code: Byte) {
    A('A'.toByte()),
    T('T'.toByte()),
    ADD('+'.toByte()),
    R(0x0D.toByte());
}
