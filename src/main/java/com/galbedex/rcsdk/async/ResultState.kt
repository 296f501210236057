package com.galbedex.rcsdk.async

/**
 * Result status
 */
enum class ResultState {
    NONE,

    /**
     * Successful
     */
    SUCCESS,

    /**
     * Failed
     */
    FAIL
}
