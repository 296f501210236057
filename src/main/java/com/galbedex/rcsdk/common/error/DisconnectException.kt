/*
 * SkyException with ErrorCode.Disconnect and message "Disconnect"; takes no arguments.
 */
package com.galbedex.rcsdk.common.error

class DisconnectException : SkyException(ErrorCode.Disconnect, "Disconnect")
