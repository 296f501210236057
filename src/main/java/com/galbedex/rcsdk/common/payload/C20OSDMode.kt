/*
 * Holds two mutable flags, timeEnable and zoomEnable, both defaulting to true.
 */
package com.galbedex.rcsdk.common.payload

data class C20OSDMode(var timeEnable: Boolean = true, var zoomEnable: Boolean = true)
