/*
 * The contract every codec here implements: encode a value, decode a reply, build a query.
 */
package com.galbedex.rcsdk.coding

/**
 * 通用编解码器接口，封装“协议帧构造 + 帧字节转模型对象”两项能力。
 */
interface Codec<T> {
    fun encode(t: T?): ByteArray
    fun decode(bytes: ByteArray): T
    fun buildReadRequest(): ByteArray
}
