/*
 * SkyException with ErrorCode.NotSupported and message "NotSupported"; takes no arguments.
 */
package com.galbedex.rcsdk.common.error

class NotSupportedException : SkyException(ErrorCode.NotSupported, "NotSupported")
