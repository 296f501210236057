/*
 * Wraps a caller's callback for the model query. On success it forwards the reply's "-h" argument,
 * or an empty string when that argument is absent. Failures pass through unchanged.
 */
package com.galbedex.rcsdk.internal.payload

import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.SkyException

class ModelCallback(val callBack: CompletionCallbackWith<String>, val core: GalbedexGimbalControlCore) :
    CompletionCallbackWith<String> {

    override fun onSuccess(result: String) {
        callBack.onSuccess(core.getResultArgument(result, "-h") ?: "")
    }

    override fun onFailure(e: SkyException?) {
        callBack.onFailure(e)
    }
}
