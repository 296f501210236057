/*
 * Sends one device command and completes the callback when the matching reply arrives, choosing
 * link and reply format from ListenerRegistry.deviceType and the type number given at
 * construction. send records what to expect (a command name with its SET/GET kind, a command byte,
 * or a decoded command), and onReceive compares each incoming frame with it, so send must come
 * before the replies. H12Pro hands both directions to the nested SkyAirLinkHandler, which follows
 * AT+OK/AT+ERROR and JSON replies. H20 and H30 use AT text replies, except H30 type 2, which
 * matches a binary command byte. G12 matches the decoded command and its first argument, and other
 * device types neither send nor react.
 */
package com.galbedex.rcsdk.airlink

import android.text.TextUtils
import com.galbedex.rcsdk.async.CommandCodec
import com.galbedex.rcsdk.async.ListenerRegistry
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.error.DisconnectException
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.log.Logger
import org.json.JSONObject

class DeviceKeyCall(type: String?): BaseLinkHandler() {
    enum class CommandType{
        SET, GET
    }
    /**
     * A null or non-numeric type becomes 0; what each number selects depends on the device type,
     * as linkTypes shows.
     */
    private var deviceType: Int = type?.toIntOrNull() ?: 0
    /**
     * Command name without "AT", "?" or arguments, e.g. "^ABC" for "AT^ABC?"; GET replies must
     * start with it.
     */
    private var command = ""
    private var commandType = CommandType.GET
    /**
     * Command byte of the last H30 type 2 frame, taken from just after the prefix and compared
     * with the same position in replies.
     */
    private var lastByte: Byte = 0
    /**
     * Sky mode for the H12Pro protocol is chosen only by type 1.
     */
    private val skyAirLinkHandler = SkyAirLinkHandler(this, deviceType == 1)

    //天空端协议
    class SkyAirLinkHandler(val keyCall: DeviceKeyCall, val skyMode: Boolean){
        enum class ResponseType{
            SET, GET_UNKNOWN, GET_INFO, GET_UART, GET_SBUS
        }
        // Written by sendCommand and read by onReceive, so it always describes the most recent
        // command sent.
        private var responseType = ResponseType.SET

        val linkTypes: Array<LinkType>
            get() {
                return if (skyMode){
                    arrayOf(LinkType.AIRLINK_SKY)
                } else {
                    arrayOf(LinkType.AIRLINK_RC)
                }
            }

        fun onReceive(linkType: LinkType, receiveData: ByteArray, size: Int){
            try {
                keyCall.emit(receiveData)
                val response = String(receiveData).trim()
                if (responseType == ResponseType.SET){
                    if (response.contains("AT+OK", true)) {
                        keyCall.notifySuccess()
                        return
                    } else if (response.contains("AT+ERROR", true)) {
                        keyCall.fail(SkyException(0, "ERROR"))
                        return
                    }
                } else if (responseType == ResponseType.GET_UNKNOWN){
                    // A "-?" query that is neither UART nor SBUS has no known key to check, so the
                    // first reply of any content completes it, even before the disconnect check
                    // below.
                    keyCall.notifySuccess()
                    return
                } else {
                    if (response.contains("{") && response.contains("}")) {
                        // Cuts from the first "{" to the last "}" so surrounding text does not
                        // break JSON parsing.
                        val json = response.substring(response.indexOf("{"),response.lastIndexOf("}") + 1)
                        val jsonData = JSONObject(json)
                        when(responseType){
                            ResponseType.SET, ResponseType.GET_UNKNOWN -> {}
                            ResponseType.GET_INFO -> {
                                if (jsonData.has("SYS_INFO")){
                                    keyCall.notifySuccess()
                                    return
                                }
                            }
                            ResponseType.GET_UART -> {
                                if (jsonData.has("BAUDRATE")){
                                    keyCall.notifySuccess()
                                    return
                                }
                            }
                            ResponseType.GET_SBUS -> {
                                if (jsonData.has("Failsafe")){
                                    keyCall.notifySuccess()
                                    return
                                }
                            }
                        }
                    }
                }
                //天空端响应数据里面可能携带设备的状态信息
                if (skyMode && response.contains("{") && response.contains("}")) {
                    val json = response.substring(response.indexOf("{"),response.lastIndexOf("}") + 1)
                    val jsonData = JSONObject(json)
                    if (jsonData.has("SYS_INFO")){
                        val sysInfo = jsonData.getJSONObject("SYS_INFO")
                        if(sysInfo.has("CONNECT")){
                            val state = sysInfo.getBoolean("CONNECT")
                            if (!state){
                                keyCall.fail(DisconnectException())
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Malformed JSON or a non-boolean CONNECT fails the pending call rather than
                // throwing to the link.
                keyCall.fail(SkyException(0, e.toString()))
            }
        }

        fun sendCommand(data: ByteArray) {
            val command = String(data).trim()
            // AT+INFO is a query even without "-?", any other command with "-?" is a query,
            // everything else is SET; e.g. "AT+SBUS -?" gives GET_SBUS, "AT+SBUS=1" gives SET.
            responseType = if (command.contains("AT+INFO", true)) {
                ResponseType.GET_INFO
            } else if (command.contains("-?")){
                if (command.contains("AT+UART", true)) {
                    ResponseType.GET_UART
                } else if (command.contains("AT+SBUS", true)) {
                    ResponseType.GET_SBUS
                } else {
                    ResponseType.GET_UNKNOWN
                }
            } else ResponseType.SET
            ListenerRegistry.activeLink?.sendData(linkTypes[0], data)
        }
    }

    override val linkTypes: Array<LinkType>
        get() {
            // The same type number maps to different links per device: on H20, 0 and 1 are
            // AIRLINK_RC and AIRLINK_SKY, on H30 they are RC2 and AIRLINK_RC.
            return when(ListenerRegistry.deviceType){
                DeviceType.H12Pro ->{
                    skyAirLinkHandler.linkTypes
                }
                DeviceType.G12 -> {
                    arrayOf(LinkType.AIRLINK_RC)
                }
                DeviceType.H20 -> {
                    when(deviceType){
                        0 -> arrayOf(LinkType.AIRLINK_RC)
                        1 -> arrayOf(LinkType.AIRLINK_SKY)
                        else -> arrayOf(LinkType.RC2)
                    }
                }
                DeviceType.H30 -> {
                    when(deviceType){
                        0 -> arrayOf(LinkType.RC2)
                        1 -> arrayOf(LinkType.AIRLINK_RC)
                        2 -> arrayOf(LinkType.AIRLINK_SKY)
                        else -> arrayOf(LinkType.AIRLINK_RC)
                    }
                }
                else -> arrayOf(LinkType.AIRLINK_RC)
            }
        }

    override fun onReceive(linkType: LinkType, receiveData: ByteArray, size: Int) {
        when(ListenerRegistry.deviceType){
            DeviceType.H20, DeviceType.H30 -> {
                // The H30 sky MCU (type 2) replies with a binary frame that carries the command
                // byte send recorded right after the prefix.
                if (ListenerRegistry.deviceType == DeviceType.H30 && deviceType == 2) {
                    try {
                        // A reply for another command byte is ignored and the call stays pending;
                        // a frame too short to hold that byte throws and fails the call.
                        if (receiveData[RcConstants.prefixBytes.size] == lastByte) {
                            emit(receiveData)
                            notifySuccess()
                        }
                    } catch (e: Exception) {
                        fail(SkyException(0, e.toString()))
                    }
                    return
                }
                val result = String(receiveData).trim()
                // Blank replies are ignored, as is everything that arrives before send has stored
                // a command name.
                if (TextUtils.isEmpty(result) || TextUtils.isEmpty(command)) return
                if (commandType == CommandType.SET){
                    // Case-insensitive substring checks with OK tested first, so a reply
                    // containing both "OK" and "ERR" counts as success.
                    if (result.contains("OK", true)) {
                        emit(receiveData)
                        notifySuccess()
                        return
                    } else if (result.contains("ERR", true)) {
                        fail(SkyException(0, "ERROR"))
                        return
                    }
                } else {
                    // Only a reply that begins with the stored name completes a GET, e.g. "^ABC:1"
                    // for "^ABC"; other text is skipped and a GET never fails here.
                    if (result.startsWith(command, true)) {
                        emit(receiveData)
                        notifySuccess()
                        return
                    }
                }
            }
            DeviceType.G12 -> {
                try {
                    val frame = CommandCodec.decode(receiveData)
                    if (frame.cmd == command) {
                        emit(receiveData)
                        // A first argument of 1 means success; any other value fails the call.
                        if (frame.args[0].toInt() == 1) notifySuccess() else fail(SkyException(0, "ERROR"))
                    }
                } catch (e: Exception) {
                    fail(SkyException(0, e.message ?: ""))
                }
            }
            DeviceType.H12Pro ->{
                skyAirLinkHandler.onReceive(linkType, receiveData, size)
            }
            else -> {}
        }
    }

    override fun send(data: ByteArray) {
        when(ListenerRegistry.deviceType){
            DeviceType.H20 ->{
                try {
                    val command = String(data).trim()
                    // H20 treats a command as a query if it starts with "AT^" and contains "?"
                    // anywhere, whereas the H30 branch requires it to end with "?".
                    if (command.startsWith("AT^",true) && command.contains("?")){
                        commandType = CommandType.GET
                        this@DeviceKeyCall.command = command.replace("AT", "", true).replace("?", "").replace("\r\n", "")
                        Logger.getDefault().debug("发送数据 get ${this@DeviceKeyCall.command} $command")
                    } else {
                        commandType = CommandType.SET
                        // The name is the text before the first "=", e.g. "AT^ABC=1" gives "^ABC";
                        // SET replies are judged by OK/ERR only, so the name just needs to be
                        // non-empty.
                        this@DeviceKeyCall.command = command.split("=")[0].replace("AT", "", true)
                        Logger.getDefault().debug("发送数据 set ${this@DeviceKeyCall.command} $command")
                    }
                    ListenerRegistry.activeLink?.sendData(linkTypes[0], data)
                } catch (e: Exception) {
                    fail(SkyException(0, e.toString()))
                }
            }
            DeviceType.H30 -> {
                when(deviceType){
                    0, 1 ->{ //AT指令
                        try {
                            val command = String(data).trim()
                            if (command.startsWith("AT^",true) && command.endsWith("?")){
                                commandType = CommandType.GET
                                this@DeviceKeyCall.command = command.replace("AT", "", true).replace("?", "").replace("\r\n", "")
                            } else {
                                commandType = CommandType.SET
                                this@DeviceKeyCall.command = command.split("=")[0].replace("AT", "", true)
                                // "^damr" is matched like a query, so its reply must start with the
                                // command name.
                                if(this@DeviceKeyCall.command.equals("^damr", true)){
                                    commandType = CommandType.GET
                                }
                            }
                            ListenerRegistry.activeLink?.sendData(linkTypes[0], data)
                        } catch (e: Exception) {
                            fail(SkyException(0, e.toString()))
                        }
                    }
                    2 ->{ //天空端
                        try {
                            // Stores the command byte so onReceive can pair the binary reply; a
                            // frame no longer than the prefix throws and fails the call.
                            lastByte = data[RcConstants.prefixBytes.size]
                            ListenerRegistry.activeLink?.sendData(linkTypes[0], data)
                        } catch (e: Exception) {
                            fail(SkyException(0, e.toString()))
                        }
                    }
                    else -> {}
                }
            }
            DeviceType.H12Pro ->{
                skyAirLinkHandler.sendCommand(data)
            }
            DeviceType.G12 -> {
                // No try here, so a decode error propagates to the caller of send instead of
                // failing the call.
                command = CommandCodec.decode(data).cmd
                ListenerRegistry.activeLink?.sendData(linkTypes[0], data)
            }
            else -> {}
        }
    }
}
