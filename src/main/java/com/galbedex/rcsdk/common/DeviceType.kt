/*
 * Lists remote-controller models and gives predicates that test one model or a group of models by
 * identity comparison. UNKNOWN is the fallback constant.
 */
package com.galbedex.rcsdk.common

/**
 * cn:设备型号
 * en: Device model
 */
enum class DeviceType {
    UNKNOWN,//未知的
    H12,
    H12Pro,
    H16,
    H30,
    H20,
    G12;

    fun isH12(): Boolean {
        return this == H12
    }

    fun isH12Pro(): Boolean {
        return this == H12Pro
    }

    fun isH16(): Boolean {
        return this == H16
    }

    fun isH20(): Boolean {
        return this == H20
    }

    fun isH30(): Boolean {
        return this == H30
    }

    fun isG12(): Boolean {
        return this == G12
    }

    /**
     * Returns true for every constant except UNKNOWN, G12 included.
     */
    fun isRC(): Boolean {
        return this != UNKNOWN
    }

    fun isH12H12Pro(): Boolean {
        return this == H12 || this == H12Pro
    }

    fun isH20H30(): Boolean {
        return this == H20 || this == H30
    }

    /**
     * Excludes H12 and G12.
     */
    fun isH12ProH16H20H30(): Boolean {
        return this == H12Pro || this == H16
                || this == H20 || this == H30
    }
}
