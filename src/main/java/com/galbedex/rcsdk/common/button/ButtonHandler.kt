/*
 * Performs a button action; ButtonHelper reports a result to its listeners only when the
 * implementation invokes the given callback.
 */
package com.galbedex.rcsdk.common.button

import com.galbedex.rcsdk.common.callback.CompletionCallback

interface ButtonHandler {
    /**
     *  用于处理按钮 (通过远程实现按钮功能, 返回按钮当前值和上一个值)
     */
    fun onHandleButton(
        action: ButtonAction,
        oldValue: Int,
        newValue: Int,
        buttonValues: IntArray,
        callback: CompletionCallback
    )
}
