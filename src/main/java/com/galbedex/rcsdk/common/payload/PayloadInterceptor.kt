package com.galbedex.rcsdk.common.payload

/**
 * Sees every write of a payload before its pipeline does.
 */
interface PayloadInterceptor {
    /**
     * Returns true to consume the data, so the pipeline never receives it.
     */
    fun interceptWriteData(data: ByteArray): Boolean
}
