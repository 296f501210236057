/*
 * Maps video stream types to and from integer codes and a thermal flag, and tells whether a type
 * differs from what the flag calls for.
 */
package com.galbedex.rcsdk.common.payload

enum class VideoStreamType(val value: Int) {
    Unknown(-1),
    Visible(0),
    Thermal(1),
    ;

    /**
     * Returns false only when this equals valueOf(ir): with ir true just Thermal gives false, with
     * ir false just Visible does, and Unknown always gives true.
     */
    open fun isDiffStatus(ir: Boolean): Boolean {
        if (ir) {
            if (this != Thermal) {
                return true
            }
        } else if (this != Visible) {
            return true
        }

        return false
    }

    companion object {
        /**
         * Any code with no matching entry, such as 5, yields Unknown rather than throwing.
         */
        fun valueOf(value: Int): VideoStreamType {
            for (it in values()) {
                if (it.value == value) return it
            }

            return Unknown
        }

        fun valueOf(ir: Boolean): VideoStreamType {
            return if (ir) {
                Thermal
            } else {
                Visible
            }
        }
    }
}
