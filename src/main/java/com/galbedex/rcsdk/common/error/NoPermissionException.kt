/*
 * SkyException with ErrorCode.NoPermission and message "NoPermission"; takes no arguments.
 */
package com.galbedex.rcsdk.common.error

class NoPermissionException : SkyException(ErrorCode.NoPermission, "NoPermission")
