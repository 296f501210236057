/*
 * SkyException with code ErrorCode.Busy and fixed message "Busy", no arguments.
 */
package com.galbedex.rcsdk.common.error

class BusyException : SkyException(ErrorCode.Busy, "Busy")
