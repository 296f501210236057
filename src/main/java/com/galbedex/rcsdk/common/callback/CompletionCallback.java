package com.galbedex.rcsdk.common.callback;

import com.galbedex.rcsdk.common.error.SkyException;

/**
 * Callback without a result object
 */
public interface CompletionCallback {

    /**
     * @param error null on success
     */
    void onResult(SkyException error);
}
