/*
 * SkyException with ErrorCode.SDKNotInit and message "SDKNotInit"; takes no arguments.
 */
package com.galbedex.rcsdk.common.error

class SDKNotInitException : SkyException(ErrorCode.SDKNotInit, "SDKNotInit")
