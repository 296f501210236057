/*
 * Receives action results on the main thread; success means the callback's error was null.
 */
package com.galbedex.rcsdk.common.button

interface ButtonHandlerListener {
    fun onButtonActionResult(buttonAction: ButtonAction, success: Boolean)
}
