/*
 * Base for transports that report connection state, name their type, and send raw bytes.
 */
package com.galbedex.rcsdk.common.pipeline

import com.galbedex.rcsdk.comm.CommListener

abstract class Pipeline {
    var onCommListener: CommListener? = null
    abstract fun isConnected(): Boolean
    abstract val pipelineType:PipelineType
    abstract fun writeData(data:ByteArray)
}
