package com.galbedex.rcsdk.internal.payload

import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.SkyException

/**
 * Extracts the "-h" field from the AT+VER reply.
 */
class ModelCallback(val callBack: CompletionCallbackWith<String>, val core: GalbedexGimbalControlCore) :
    CompletionCallbackWith<String> {

    override fun onSuccess(result: String) {
        // A missing field is reported as a successful empty string, not as a failure.
        val v =  core.getResultArgument(result, "-h")
        val v1 = v ?: ""
        callBack.onSuccess(v1)
    }

    override fun onFailure(e: SkyException?) {
        callBack.onFailure(e)
    }
}
