/*
 * SkyException with ErrorCode.DataAbort and message "DataAbort"; takes no arguments.
 */
package com.galbedex.rcsdk.common.error

class DataAbortException : SkyException(ErrorCode.DataAbort, "DataAbort")
