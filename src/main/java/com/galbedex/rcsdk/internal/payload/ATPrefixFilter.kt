/*
 * Decides which incoming reply strings count as AT replies: any containing "AT+", ignoring case.
 */
package com.galbedex.rcsdk.internal.payload

import com.galbedex.rcsdk.async.AsyncRequestHandler

class ATPrefixFilter : AsyncRequestHandler.Condition<String> {
    override fun onHandle(data: String): Boolean {
        return data.contains("AT+",true)
    }
}
