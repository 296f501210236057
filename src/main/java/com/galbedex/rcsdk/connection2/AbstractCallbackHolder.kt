/*
 * Lets link sessions share one nullable, settable SDK manager callback field.
 */
package com.galbedex.rcsdk.connection2

import com.galbedex.rcsdk.SDKManagerCallBack

abstract class AbstractCallbackHolder : LinkSession {
    override var callback: SDKManagerCallBack? = null
}
