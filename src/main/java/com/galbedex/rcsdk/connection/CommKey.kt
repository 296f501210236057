/*
 * Names a shared connection and an optional sender filter for received data.
 */
package com.galbedex.rcsdk.connection

interface CommKey {
    fun toKey():String

    fun getAlias(): String?
}
