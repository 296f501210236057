/*
 * An Exception that carries an integer code from ErrorCode; a null message, or a cause without
 * one, becomes "ERROR".
 */
package com.galbedex.rcsdk.common.error

/*
*Code 见 ErrorCode
 */
open class SkyException : Exception {
    private val code: Int

    constructor(code: Int, msg: String?) : super(msg ?: "ERROR") {
        this.code = code
    }

    constructor(code: Int, e: Exception?) : super(e?.message ?: "ERROR") {
        this.code = code
    }

    fun getErrorCode(): Int {
        return code
    }

}
