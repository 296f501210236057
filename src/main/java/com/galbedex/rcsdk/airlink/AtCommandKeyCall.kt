/*
 * Sends AT text commands on one airlink channel and reports the reply through the completion
 * callback held by BaseLinkHandler. send picks from the command text which reply to wait for, and
 * onReceive reads that mode, so each reply is judged against the last command sent. Plain commands
 * complete on AT+OK or AT+ERROR, and queries complete on a JSON object holding the query's key. On
 * the sky side, a SYS_INFO with CONNECT false fails the call as a disconnect.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.ListenerRegistry
import com.galbedex.rcsdk.common.error.DisconnectException
import com.galbedex.rcsdk.common.error.SkyException
import org.json.JSONObject

/**
 * at命令
 */
@Deprecated("使用CommonAirLinkKeyCall2替代")
class AtCommandKeyCall(isSkyAirLinkString: String): BaseLinkHandler() {
    enum class AtMode{
        COMMON, AT_INFO, AT_UART, AT_SBUS
    }
    /**
     * The string must parse as an integer or construction throws; only 1 selects the sky link, any
     * other number the RC link.
     */
    var skyAirLink = isSkyAirLinkString.toInt() == 1
    private var mode = AtMode.COMMON

    override val linkTypes: Array<LinkType>
        get() {
            return if (skyAirLink){
                arrayOf(LinkType.AIRLINK_SKY)
            } else {
                arrayOf(LinkType.AIRLINK_RC)
            }
        }

    override fun onReceive(linkType: LinkType, receiveData: ByteArray, size: Int) {
        try {
            emit(receiveData)
            val response = String(receiveData).trim()
            if (mode == AtMode.COMMON){
                if (response.contains("AT+OK", true)) {
                    notifySuccess()
                    return
                } else if (response.contains("AT+ERROR", true)) {
                    fail(SkyException(0, "ERROR"))
                    return
                }
            } else {
                if (response.contains("{") && response.contains("}")) {
                    // Keeps the first "{" through the last "}", so text around the JSON object is
                    // dropped before parsing.
                    val json = response.substring(response.indexOf("{"),response.lastIndexOf("}") + 1)
                    val jsonData = JSONObject(json)
                    when(mode){
                        AtMode.COMMON -> {}
                        AtMode.AT_INFO -> {
                            if (jsonData.has("SYS_INFO")){
                                notifySuccess()
                                return
                            }
                        }
                        AtMode.AT_UART -> {
                            if (jsonData.has("BAUDRATE")){
                                notifySuccess()
                                return
                            }
                        }
                        AtMode.AT_SBUS -> {
                            if (jsonData.has("Failsafe")){
                                notifySuccess()
                                return
                            }
                        }
                    }
                }
            }
            //天空端响应数据里面可能携带设备的状态信息
            if (skyAirLink && response.contains("{") && response.contains("}")) {
                val json = response.substring(response.indexOf("{"),response.lastIndexOf("}") + 1)
                val jsonData = JSONObject(json)
                if (jsonData.has("SYS_INFO")){
                    val sysInfo = jsonData.getJSONObject("SYS_INFO")
                    if(sysInfo.has("CONNECT")){
                        val state = sysInfo.getBoolean("CONNECT")
                        if (!state){
                            fail(DisconnectException())
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Malformed JSON or a non-boolean CONNECT value fails the call with the exception text
            // instead of escaping to the link.
            fail(SkyException(0, e.toString()))
        }
    }

    override fun send(data: ByteArray) {
        val command = String(data).trim()
        // AT+INFO counts as a query with or without "-?", but UART and SBUS only with it; e.g.
        // "AT+UART=115200" stays COMMON and waits for AT+OK.
        mode = if (command.contains("AT+INFO", true)) {
            AtMode.AT_INFO
        } else if (command.contains("AT+UART", true) && command.contains("-?")) {
            AtMode.AT_UART
        } else if (command.contains("AT+SBUS", true) && command.contains("-?")) {
            AtMode.AT_SBUS
        } else AtMode.COMMON
        ListenerRegistry.activeLink?.sendData(linkTypes[0], data)
    }
}
