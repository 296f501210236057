/*
 * Builds SkyExceptions with code ErrorCode.InvalidArgument; each constructor falls back to
 * "Invalid Argument" when no message is available.
 */
package com.galbedex.rcsdk.common.error

class InvalidArgumentExecption : SkyException {
    constructor() : super(ErrorCode.InvalidArgument, "Invalid Argument")

    constructor(msg: String?) : super(ErrorCode.InvalidArgument, msg ?: "Invalid Argument")

    constructor(e: Exception?) : super(ErrorCode.InvalidArgument, e?.message ?: "Invalid Argument")
}
