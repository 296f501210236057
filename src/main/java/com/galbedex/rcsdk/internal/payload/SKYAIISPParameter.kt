/*
 * Mutable ISP settings: three feature flags with their integer levels, defaulting to off and zero.
 */
package com.galbedex.rcsdk.internal.payload

data class SKYAIISPParameter(
    var enableBLC: Boolean = false,
    var areaBLC: Int = 0,
    var strengthBLC: Int = 0,
    var enableBMB: Boolean = false,
    var strengthBMB: Int = 0,
    var enableDC: Boolean = false,
    var strengthDC: Int = 0
)
