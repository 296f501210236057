/*
 * Builds a SkyException with code ErrorCode.Error, using the cause's message or "Error".
 */
package com.galbedex.rcsdk.common.error

/**
 * 通用错误
 */
class ErrorException : SkyException {

    @JvmOverloads constructor(e: Exception? = null) : super(ErrorCode.Error, e?.message ?: "Error")



}
