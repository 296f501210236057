/*
 * Describes one key: its id, the Codec that turns its value into frames, the KeyCall class and
 * arguments used to run it, merge and queue settings, an optional app-id list and four capability
 * flags. The nested Builder collects the capability flags through chained setters and passes them
 * into the constructor, together with the per-call arguments and their defaults, when build is
 * called.
 */
package com.galbedex.rcsdk.key.info

import com.galbedex.rcsdk.airlink.KeyCall
import com.galbedex.rcsdk.coding.Codec

class KeyInfo<T>(
    val keyId: String,
    val cmdConverter: Codec<T>,
    val keyCall: Class<out KeyCall>,
    val keyCallArgs: Array<String>?,
    val mergeGet: Boolean,
    val mergeSet: Boolean,
    val queue: QueueMode,
    val onlyAppIds: Array<String>? = null,
    val canSet: Boolean,
    val canGet: Boolean,
    val canAction: Boolean,
    val canListen: Boolean,
    val completeReplace: Boolean = false
) {

    enum class QueueMode {
        Default,
        OnlyKeyId,
        Split
    }

    /**
     * Every flag starts false, and one builder can make several KeyInfo objects, each taking the
     * flags as they are set at the moment build runs.
     */
    class Builder {
        private var canSet = false
        private var canGet = false
        private var canAction = false
        private var canListen = false

        fun setCanSet(canSet: Boolean): Builder {
            this.canSet = canSet
            return this
        }

        fun setCanGet(canGet: Boolean): Builder {
            this.canGet = canGet
            return this
        }

        fun setCanAction(canAction: Boolean): Builder {
            this.canAction = canAction
            return this
        }

        fun setCanListen(canListen: Boolean): Builder {
            this.canListen = canListen
            return this
        }

        /**
         * Unless given, keyCallArgs and onlyAppIds are null, merging is on for both get and set,
         * queue is Default and completeReplace is false.
         */
        fun <T> build(
            keyId: String,
            cmdConverter: Codec<T>,
            keyCall: Class<out KeyCall>,
            keyCallArgs: Array<String>? = null,
            mergeGet: Boolean = true,
            mergeSet: Boolean = true,
            queue: QueueMode = QueueMode.Default,
            onlyAppIds: Array<String>? = null,
            completeReplace: Boolean = false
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
                canListen,
                completeReplace
            )
        }
    }
}
