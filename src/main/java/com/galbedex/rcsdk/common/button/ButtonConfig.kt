/*
 * Binds a button index, read by ButtonHelper only from 0 to 15, to an action and a mode.
 */
package com.galbedex.rcsdk.common.button

data class ButtonConfig(
    val button: Int,
    val action: ButtonAction,
    val handleButtonMode: HandleButtonMode
)
