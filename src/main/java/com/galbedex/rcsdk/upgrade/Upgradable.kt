/*
 * The contract each upgradable component meets: start an upgrade from a file with string
 * arguments, cancel it, name its component type, and hold a progress listener.
 */
package com.galbedex.rcsdk.upgrade

import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.upgrade.ComponentType
import com.galbedex.rcsdk.common.upgrade.UpgradeInfoListener

interface Upgradable {

    fun start(filePath: String, args: Array<String>?, callback: CompletionCallback)

    fun cancel(): SkyException?

    val componentType: ComponentType

    var infoListener: UpgradeInfoListener?
}
