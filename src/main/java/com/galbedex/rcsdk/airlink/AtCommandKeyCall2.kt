/*
 * Tracks one AT command at a time. send records whether the text is a query or a setting, and the
 * command name, and onReceive uses both to pick the reply that ends the call. A setting succeeds
 * on a reply containing OK and fails on one containing ERR. A query succeeds on a reply that
 * starts with the recorded name.
 */
package com.galbedex.rcsdk.airlink

import android.text.TextUtils
import com.galbedex.rcsdk.async.ListenerRegistry
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.log.Logger

@Deprecated("使用CommonAirLinkKeyCall2替代")
open class AtCommandKeyCall2 : BaseLinkHandler() {
    /**
     * 正在发送的指令类型 GET：读取数据 SET：设置数据
     */
    private var mode = CommandMode.SET

    /**
     * 正在发送的指令名称
     */
    private var commandName: String = ""

    /**
     * AT指令发送类型
     */
    enum class CommandMode {
        SET, GET
    }

    override fun onReceive(linkType: LinkType, receiveData: ByteArray, size: Int) {
        val receiveString = String(receiveData).trim()
        Logger.getDefault().debug( receiveString )
        // Blank or whitespace-only chunks are ignored and leave the call open.
        if(TextUtils.isEmpty(receiveString)) return
        if (mode == CommandMode.SET) { //set
            if (receiveString.contains("OK", true)) {
                emit(receiveData)
                notifySuccess()
            } else if (receiveString.contains("ERR", true)) {
                fail(SkyException(0, "ERROR"))
            }
        } else {
            if (receiveString.startsWith(commandName, true)) {
                emit(receiveData)
                notifySuccess()
            }
        }
    }

    override fun send(data: ByteArray) {
        try {
            val sendString = String(data).trim()
            // The text is trimmed first, so "AT^DAPI?\r\n" ends with "?" and becomes a GET with
            // commandName "^DAPI".
            if (sendString.startsWith("AT^", true) && sendString.endsWith("?")) {
                mode = CommandMode.GET
                commandName = sendString.replace("AT", "", true)
                    .replace("?", "")
                    .replace("\r\n", "")
            } else {
                mode = CommandMode.SET
                // For a setting, the name is the part before "=", so "AT^DAPR=1" gives "^DAPR".
                commandName = sendString.split("=")[0].replace("AT", "", true)
            }
            ListenerRegistry.activeLink?.sendData(type = linkTypes[0],data = data)
        } catch (e: Exception) {
            fail(SkyException(0, e.toString()))
        }
    }

    override val linkTypes: Array<LinkType>
        get() = arrayOf(LinkType.AIRLINK_SKY)
}
