package com.galbedex.rcsdk.common.callback;

import com.galbedex.rcsdk.common.error.SkyException;

/**
 * Callback with a result object
 */
public interface CompletionCallbackWith<T> {

    /**
     * Successfully obtained the result object
     * @param t Result object
     */
    void onSuccess(T t);

    /**
     * Failed to get result object
     */
    void onFailure(SkyException error);
}
