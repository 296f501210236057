/*
 * SkyException with ErrorCode.Timeout and message "Timeout"; takes no arguments.
 */
package com.galbedex.rcsdk.common.error

class TimeoutException : SkyException(ErrorCode.Timeout, "Timeout")
