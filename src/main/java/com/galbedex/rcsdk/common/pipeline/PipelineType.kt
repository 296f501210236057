/*
 * Transport kinds a Pipeline reports; UNKNOWN is the only non-transport value.
 */
package com.galbedex.rcsdk.common.pipeline

enum class PipelineType {
    UNKNOWN,SerialPort,UDP,TCP,USBSerialPort
}
