/*
 * Dispatches the three LED actions to abstract hooks that a subclass implements, and reports
 * success with a null result once each hook returns.
 */
package com.galbedex.rcsdk.common.button

import com.galbedex.rcsdk.common.callback.CompletionCallback

/**
 * LED按键事件处理
 */
abstract class LEDButtonHandler : ButtonHandler {
    override fun onHandleButton(
        action: ButtonAction,
        oldValue: Int,
        newValue: Int,
        buttonValues: IntArray,
        callback: CompletionCallback
    ) {
        // Any action other than the three LED ones does nothing here.
        when (action) {
            ButtonAction.LED_ON -> {
                onLedOn()
                callback.onResult(null)
            }

            ButtonAction.LED_OFF -> {
                onLedOff()
                callback.onResult(null)
            }

            ButtonAction.LED_ON_OR_OFF -> {
                onLedOnOrOff()
                callback.onResult(null)
            }

            else -> {}
        }
    }

    abstract fun onLedOn()
    abstract fun onLedOff()
    abstract fun onLedOnOrOff()

}
