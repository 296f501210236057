package com.galbedex.rcsdk.common.button

/**
 * When ButtonHelper hands a button to its handler.
 */
enum class HandleButtonMode {
    /** Only when the value differs from the previous frame's. */
    CHANGE,
    /** On every frame. */
    ALWAYS
}
