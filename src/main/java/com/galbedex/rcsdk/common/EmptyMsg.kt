package com.galbedex.rcsdk.common

/**
 * 无内容的消息，用于不带值的 action key
 */
class EmptyMsg
