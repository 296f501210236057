package com.galbedex.rcsdk.common

import com.galbedex.rcsdk.common.pipeline.PipelineType

/**
 * The transport a payload sits on. It is the pipeline type; its name (SerialPort, TCP, UDP) is part
 * of the payload's connectId.
 */
typealias PayloadIndexType = PipelineType
