package com.galbedex.rcsdk.key.info

import com.galbedex.rcsdk.airlink.KeyCall
import com.galbedex.rcsdk.coding.Codec

/**
 * Describes one key: its codec, the KeyCall class that carries it, and which of set, get, action
 * and listen it allows.
 */
internal class KeyInfo<T>(
    val keyId: String,
    val cmdConverter: Codec<T>,
    val keyCall: Class<KeyCall>,
    val keyCallArgs: Array<String>?,
    val mergeGet: Boolean,
    val mergeSet: Boolean,
    val queue: QueueMode,
    val onlyAppIds: Array<String>? = null,
    val canSet: Boolean,
    val canGet: Boolean,
    val canAction: Boolean,
    val canListen: Boolean
) {

    enum class QueueMode {
        Default,
        OnlyKeyId,
        Split
    }

    /**
     * Every capability flag starts false, so a key allows only the operations switched on before
     * build.
     */
    class Builder<T> {
        private var canSet = false
        private var canGet = false
        private var canAction = false
        private var canListen = false

        fun setCanSet(canSet: Boolean): Builder<T> {
            this.canSet = canSet
            return this
        }

        fun setCanGet(canGet: Boolean): Builder<T> {
            this.canGet = canGet
            return this
        }

        fun setCanAction(canAction: Boolean): Builder<T> {
            this.canAction = canAction
            return this
        }

        fun setCanListen(canListen: Boolean): Builder<T> {
            this.canListen = canListen
            return this
        }

        /**
         * The flags are copied into the KeyInfo at build time, so later setter calls on the same
         * builder leave it unchanged. mergeGet and mergeSet default to true.
         */
        fun build(
            keyId: String,
            cmdConverter: Codec<T>,
            keyCall: Class<KeyCall>,
            keyCallArgs: Array<String>? = null,
            mergeGet: Boolean = true,
            mergeSet: Boolean = true,
            queue: QueueMode = QueueMode.Default,
            onlyAppIds: Array<String>? = null
        ): KeyInfo<T> {
            return KeyInfo(
                keyId,
                cmdConverter,
                keyCall,
                keyCallArgs,
                mergeGet,
                mergeSet,
                queue,
                onlyAppIds,
                canSet,
                canGet,
                canAction,
                canListen
            )
        }
    }
}
