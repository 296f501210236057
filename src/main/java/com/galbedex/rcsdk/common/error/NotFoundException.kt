/*
 * SkyException with ErrorCode.NotFound and message "NotFound"; takes no arguments.
 */
package com.galbedex.rcsdk.common.error

class NotFoundException : SkyException(ErrorCode.NotFound, "NotFound")
