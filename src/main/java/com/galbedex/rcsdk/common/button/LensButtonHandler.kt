/*
 * Accepts any button action and ignores it, because the handler method has an empty body.
 */
package com.galbedex.rcsdk.common.button

import com.galbedex.rcsdk.common.callback.CompletionCallback

/**
 * 相机镜头控制按键
 */
class LensButtonHandler : ButtonHandler {
    override fun onHandleButton(
        action: ButtonAction,
        oldValue: Int,
        newValue: Int,
        buttonValues: IntArray,
        callback: CompletionCallback
    ) {
    }
}
