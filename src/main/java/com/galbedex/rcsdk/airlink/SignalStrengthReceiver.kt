/*
 * Turns signal-quality reports from a remote-controller link into text output, choosing how to
 * parse each frame by the device type held in ListenerRegistry. onReceive decodes a frame as a
 * "^DAPRI:"/"^DRPRI:" text line, a JSON object or a CommandCodec command. It then either passes
 * the raw fields on as JSON or reduces them to a single signal value. Inside onReceive every emit
 * is followed by notifySuccess. The constructor flag fixes raw versus computed output for the life
 * of the instance. The H12Pro and G12 computations keep state across frames (filters and a
 * three-slot history), so their output depends on the order in which frames arrive.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CommandCodec
import com.galbedex.rcsdk.async.ListenerRegistry
import com.galbedex.rcsdk.async.MovingAverageFilter
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.log.Logger
import com.galbedex.rcsdk.log.MathUtils
import org.json.JSONObject
import kotlin.math.abs

class SignalStrengthReceiver(isOutputRawString: String = "0"): BaseLinkHandler() {
    /**
     * Raw output is on only when the string parses to the integer 1, so "1" and "01" enable it,
     * while "true", "" or " 1" leave it off.
     */
    private val rawOutputEnabled: Boolean = isOutputRawString.toIntOrNull() == 1
    /**
     * snrFilter and latencyFilter keep their samples between H12Pro frames; they are fed only
     * while connected and are never cleared when the link drops.
     */
    private val snrFilter = MovingAverageFilter(8)
    private val rssiFilter = MovingAverageFilter(5)
    private val latencyFilter = MovingAverageFilter(2)
    /**
     * Three-slot history for the G12 signal, newest first; -1 means no reading yet. Computed
     * readings lie in 0..100, so seeding happens once per instance unless outside code sets
     * currentSignal back to -1.
     */
    var currentSignal :Int = -1
    var previousSignal :Int = -1
    var olderSignal :Int = -1

    init {
        // The first value emitted, before any frame arrives, is "0", the same value later emitted
        // for a disconnected link.
        emit("0".toByteArray())
    }

    /**
     * 去掉字符串中的所有双引号，并转换为整数。如果转换失败，返回默认值0。
     */
    private fun parseQuotedInt(field: String): Int {
        // Example: "\"42\"" gives 42, while " 42" gives 0 because whitespace is not stripped; any
        // non-numeric text also gives 0.
        return field.replace("\"", "").toIntOrNull() ?: 0
    }

    /**
     * This getter is evaluated on every read, so it follows the current
     * ListenerRegistry.deviceType. H16, H12Pro, G12 and unknown types all fall to AIRLINK_RC.
     */
    override val linkTypes: Array<LinkType> get() {
        return when (ListenerRegistry.deviceType) {
            DeviceType.H30 -> arrayOf(LinkType.RC2, LinkType.AIRLINK_SKY2)
            DeviceType.H20 -> arrayOf(LinkType.RC2, LinkType.AIRLINK_SKY)
            else -> arrayOf(LinkType.AIRLINK_RC)
        }
    }

    override fun send(data: ByteArray) {}

    override fun onReceive(
        linkType: LinkType,
        receiveData: ByteArray,
        size: Int
    ) {
        // Only the H12Pro branch uses this trimmed text; the other branches decode receiveData
        // again on their own.
        val trimmedText = String(receiveData, Charsets.UTF_8).trim()
        // Any exception below, such as a missing split index, a missing JSON key or malformed
        // JSON, is caught at the end and logged. Such a frame produces neither emit nor
        // notifySuccess.
        try {
            when (ListenerRegistry.deviceType) {
                DeviceType.H30 -> {
                    val text = String(receiveData, Charsets.UTF_8)
                    Logger.getDefault().debug("处理H30信号质量")
                    if (rawOutputEnabled) {
                        //原始格式输出
                        if (linkType == LinkType.RC2) {
                            if (text.contains("^DAPRI:", ignoreCase = true)) {
                                // Only the text between the first and second colon is kept. The
                                // fields are split on commas without trimming, so a field with
                                // spaces around it reaches parseQuotedInt unchanged and yields 0.
                                val result = text.split(":")[1].trim()
                                val fields = result.split(",")
                                //遥控器IP地址 RC2
                                val ipArr = fields[0].split(".")
                                // The first field must split on dots into at least 16 parts. Parts
                                // 12 to 15, each stripped of quotes, form the dotted "ip" value;
                                // with fewer parts the frame is dropped by the catch.
                                val jsonObject = JSONObject().apply {
                                    put("cmd", "DAPRI")
                                    put(
                                        "ip",
                                        "${parseQuotedInt(ipArr[12])}.${parseQuotedInt(ipArr[13])}.${parseQuotedInt(ipArr[14])}.${parseQuotedInt(ipArr[15])}"
                                    )
                                    //遥控器配对索引号 RC2-AP2
                                    put("index", parseQuotedInt(fields[1]))
                                    //无线数传信号 RC2-AP2
                                    put("rssi", parseQuotedInt(fields[2]))
                                    //无线图传信号 RC2-AP2
                                    put("rsrp", parseQuotedInt(fields[4]))
                                    //无线图传链路误码率 RC2-AP2
                                    put("rsrq", parseQuotedInt(fields[5]))
                                    //链路数传发射MCS值 RC2-AP2
                                    put("snr", parseQuotedInt(fields[6]))
                                    //发射功率 RC2-AP2
                                    put("tx_power", parseQuotedInt(fields[8]))
                                    // Reading field 12 means a DAPRI line needs at least 13
                                    // comma-separated fields; fields 3, 7 and 9 to 11 are skipped.
                                    put("mcs", parseQuotedInt(fields[12]))
                                }
                                emit(jsonObject.toString().toByteArray())
                                notifySuccess()
                            }
                        } else if (linkType == LinkType.AIRLINK_SKY2) {
                            // DRPRI lines are parsed the same way but carry no address. They use
                            // fields 0, 3, 5, 6, 7, 9 and 13, so at least 14 fields are needed.
                            if (text.contains("^DRPRI:", ignoreCase = true)) {
                                val result =text.split(":")[1].trim()
                                val fields =result.split(",")
                                //空中信号 DRC2-SKY2
                                val jsonObject = JSONObject().apply {
                                    put("cmd", "DRPRI")
                                    //遥控器配对索引号 RC2-AP2
                                    put("index", parseQuotedInt(fields[0]))
                                    //无线数传信号 DRC2-SKY2
                                    put("rssi", parseQuotedInt(fields[3]))
                                    //无线图传信号 DRC2-SKY2
                                    put("rsrp", parseQuotedInt(fields[5]))
                                    //无线图传链路误码率 DRC2-SKY2
                                    put("rsrq", parseQuotedInt(fields[6]))
                                    //链路数传接收MCS值 DRC2-SKY2
                                    put("snr", parseQuotedInt(fields[7]))
                                    //发射功率 DRC2-SKY2
                                    put("tx_power", parseQuotedInt(fields[9]))
                                    put("mcs", parseQuotedInt(fields[13]))
                                }
                                emit(jsonObject.toString().toByteArray())
                                notifySuccess()
                            }
                        }
                    } else {
                        //处理后的信号
                        if (text.contains("{") && text.contains("}")) {
                            val json = JSONObject(text)
                            // connect is read as a string and is true only for "true" in any
                            // letter case; anything else is treated as disconnected. rcSignal is
                            // emitted without the scaling used by H20 and H16.
                            val connect = json.getString("connect").toBoolean()
                            val rcSignal = json.getInt("rcSignal")
                            if (connect) {
                                emit("$rcSignal".toByteArray())
                                notifySuccess()
                            } else {
                                emit("0".toByteArray())
                                notifySuccess()
                            }
                        }
                    }

                }
                DeviceType.H20 -> {
                    Logger.getDefault().debug("处理H20信号质量")
                    val text = String(receiveData, Charsets.UTF_8)
                    if (rawOutputEnabled) {
                        //原始格式输出
                        if (linkType == LinkType.RC2) {
                            if (text.contains("^DAPRI:", ignoreCase = true)) {
                                // Unlike H30, all spaces are removed and the prefix is deleted in
                                // any letter case instead of splitting on the colon. Text before
                                // the prefix therefore stays joined to the first field, and the
                                // field positions shift: DAPRI uses 1, 3, 5, 7, 9 and 13.
                                val result = text.replace(" ","").replace("^DAPRI:","",ignoreCase = true).split(",")
                                val ipArr = result[0].split(".")
                                val jsonObject = JSONObject().apply {
                                    put("cmd", "DAPRI")
                                    put(
                                        "ip",
                                        "${parseQuotedInt(ipArr[12])}.${parseQuotedInt(ipArr[13])}.${parseQuotedInt(ipArr[14])}.${parseQuotedInt(ipArr[15])}"
                                    )
                                    //遥控器配对索引号 RC2-AP2
                                    put("index", parseQuotedInt(result[1]))
                                    //无线数传信号 RC2-AP2
                                    put("rssi", parseQuotedInt(result[3]))
                                    //无线图传信号 RC2-AP2
                                    put("rsrp", parseQuotedInt(result[5]))
                                    //链路数传发射MCS值 RC2-AP2
                                    put("snr", parseQuotedInt(result[7]))
                                    //发射功率 RC2-AP2
                                    put("tx_power", parseQuotedInt(result[9]))
                                    put("mcs", parseQuotedInt(result[13]))
                                }
                                emit(jsonObject.toString().toByteArray())
                                notifySuccess()
                            }
                        } else if (linkType == LinkType.AIRLINK_SKY) {
                            if (text.contains("^DRPRI:", ignoreCase = true)) {
                                // DRPRI on AIRLINK_SKY (not SKY2) reads positions 0, 4, 6, 8, 10
                                // and 14, so at least 15 fields are needed; there is no rsrq value
                                // here.
                                val result =  text.replace(" ","").replace("^DRPRI:","",ignoreCase = true).split(",")
                                val jsonObject = JSONObject().apply {
                                    put("cmd", "DRPRI")
                                    //遥控器配对索引号 RC2-AP2
                                    put("index", parseQuotedInt(result[0]))
                                    //无线数传信号 DRC2-SKY2
                                    put("rssi", parseQuotedInt(result[4]))
                                    //无线图传信号 DRC2-SKY2
                                    put("rsrp", parseQuotedInt(result[6]))
                                    //链路数传接收MCS值 DRC2-SKY2
                                    put("snr", parseQuotedInt(result[8]))
                                    //发射功率 DRC2-SKY2
                                    put("tx_power", parseQuotedInt(result[10]))
                                    put("mcs", parseQuotedInt(result[14]))
                                }
                                emit(jsonObject.toString().toByteArray())
                                notifySuccess()
                            }
                        }
                    }else {
                        //处理后的信号
                        if (text.contains("{") && text.contains("}")) {
                            val json = JSONObject(text)
                            val connect = json.getString("connect").toBoolean()
                            val rcSignal = json.getInt("rcSignal")
                            if (connect) {
                                // The ratio from scaledRatio for |rcSignal| against the H20 bounds
                                // is mapped to 100 - 100 * ratio and truncated, so a ratio of 0.25
                                // gives "75" and a larger ratio gives a lower value.
                                emit(
                                    MathUtils.scaledRatio(
                                        abs(rcSignal),
                                        RcConstants.h20RcSignalAbsMin,
                                        RcConstants.h20RcSignalAbsMax,
                                        0.5f
                                    ).let { score -> (100 - 100 * score).toInt() }.toString()
                                        .toByteArray()
                                )
                                notifySuccess()
                            } else {
                                emit("0".toByteArray())
                                notifySuccess()
                            }
                        }
                    }
                }
                DeviceType.H16 -> {
                    Logger.getDefault().debug("处理H16信号质量")
                    // Only the onControllerSignalChanged command is handled; its first argument
                    // carries the signal JSON, and other commands are ignored silently.
                    val decode = CommandCodec.decode(receiveData)
                    if (decode.cmd == "onControllerSignalChanged") {
                        if (rawOutputEnabled){
                            // In raw mode the argument string is emitted as is, without parsing it
                            // as JSON.
                            emit(decode.args[0].toByteArray())
                            notifySuccess()
                        }else {
                            val json = JSONObject(decode.args[0])
                            val connect = json.getString("connect").toBoolean()
                            val rcSignal = json.getInt("rcSignal")
                            if (connect) {
                                // Same mapping as H20, but with rcSignalAbsMin/rcSignalAbsMax and
                                // 1f passed to scaledRatio.
                                emit(
                                    MathUtils.scaledRatio(
                                        abs(rcSignal),
                                        RcConstants.rcSignalAbsMin,
                                        RcConstants.rcSignalAbsMax,
                                        1f
                                    ).let { score -> (100 - 100 * score).toInt() }.toString()
                                        .toByteArray()
                                )
                                notifySuccess()
                            } else {
                                emit("0".toByteArray())
                                notifySuccess()
                            }
                        }
                    }
                }
                DeviceType.H12Pro -> {
                    Logger.getDefault().debug("处理H12Pro信号质量")
                    if (trimmedText.contains("{") && trimmedText.contains("}")) {
                        // The text from the first "{" to the last "}" inclusive is kept, so
                        // "ab{...}cd" becomes "{...}" before it is parsed.
                        val substring = trimmedText.substring(
                            trimmedText.indexOf("{"),
                            trimmedText.lastIndexOf("}") + 1
                        )
                        val json = JSONObject(substring)
                        if (json.has("SYS_INFO")) {
                            if (rawOutputEnabled){
                                // Raw mode emits the whole object, re-serialized by JSONObject,
                                // not only SYS_INFO.
                                emit(json.toString().toByteArray())
                                notifySuccess()
                            }else {
                                val sysInfo = json.getJSONObject("SYS_INFO")
                                // A SYS_INFO without CONNECT produces no output at all for this
                                // frame.
                                if (sysInfo.has("CONNECT")) {
                                    val connect = sysInfo.getBoolean("CONNECT")
                                    if (connect) {
                                        // The score depends only on Latency, SNR_A and SNR_B.
                                        // RSSI, NOISE and RxRate must still be present, because a
                                        // missing key throws and the frame is dropped.
                                        val rssi = sysInfo.getInt("RSSI")
                                        val snrA = sysInfo.getInt("SNR_A")
                                        val snrB = sysInfo.getInt("SNR_B")
                                        val noise = sysInfo.getInt("NOISE")
                                        val rxRate = sysInfo.getString("RxRate")
                                        val latency: Int =
                                            sysInfo.getDouble("Latency").toInt()
                                        val smoothedLatency = latencyFilter.addSample(latency)
                                        // The filtered latency is clamped to 5..100 and mapped
                                        // linearly to 0..100, and latency1 inverts it. For
                                        // example, 24 gives (19 / 95 * 100) = 20, so latency1 is
                                        // 80.
                                        val latencyScore: Int = ((MathUtils.clamp(smoothedLatency, 5, 100) - 5).toFloat() / 95 * 100).toInt()
                                        val latency1 = 100 - latencyScore
                                        // Integer division, so SNR_A 21 and SNR_B 22 average to
                                        // 21.
                                        val avgSnr = (snrA + snrB) / 2
                                        val smoothedSnr = snrFilter.addSample(avgSnr)

                                        // The filtered SNR is clamped to 10..32 and mapped
                                        // linearly to 0..100. For example, 21 gives 11 / 22 * 100
                                        // = 50.
                                        val qualityScore: Int = ((MathUtils.clamp(smoothedSnr, 10, 32) - 10).toFloat() / 22 * 100).toInt()
                                        //延迟得分占60%，信噪比得分占40%
                                        val score: Int = (latency1 * 60 + qualityScore * 40) / 100
                                        emit(score.toString().toByteArray())
                                        notifySuccess()
                                    } else {
                                        // On disconnect "0" is emitted and neither filter receives
                                        // a sample.
                                        emit("0".toByteArray())
                                        notifySuccess()
                                    }
                                }
                            }
                        }
                    }
                }
                DeviceType.G12 -> {
                    Logger.getDefault().debug("处理G12信号质量")
                    val decode = CommandCodec.decode(receiveData)
                    if (decode.cmd == "CMD_AIRLINK_1V1INFO") {
                        // The signal JSON is the second command argument, args[1].
                        val json = JSONObject(decode.args[1])
                        //连接状态
                        val devConnect = json.getBoolean("dev_connect")
                        //索引0的值表示下行链路的信噪比0~100
                        var ap_snr: Int = 0
                        //索引0的值表示下行链路的发射功率
                        var ap_tx_power: Int = 0
                        //信号
                        var readSignal: Int = 0
                        // When not connected, ap_snr, ap_tx_power and readSignal stay 0 and the
                        // history is not advanced.
                        if (devConnect){
                            ap_snr = json.getInt("ap_snr")
                            ap_tx_power = json.getInt("ap_tx_power")
                            //匹配ap_snr 0-100 范围
                            var validSnr = ap_snr
                            // An out-of-range SNR becomes 0 and is then clamped up to 1 below,
                            // which gives an SNR share of 0.
                            if (validSnr < 0 || validSnr > 100){
                                validSnr = 0
                            }
                            //发射功率限制在5~29，信噪比限制在1~17，分别按比例转为0~100
                            var valueToShift = ap_tx_power
                            valueToShift = MathUtils.clamp(valueToShift, 5, 29)
                            var snrToShift = validSnr
                            snrToShift = MathUtils.clamp(snrToShift, 1, 17)
                            // Higher transmit power lowers the reading and higher SNR raises it.
                            // For example, power 17 and SNR 9 give shiftedValue 50 and shiftedSNR
                            // 50, so readSignal = ((100 - 50) * 50 + 50 * 50) / 100 = 50. Power 5
                            // with SNR 17 gives 100.
                            val shiftedSNR = (snrToShift - 1).toFloat() / 16 * 100
                            val shiftedValue = (valueToShift - 5).toFloat() / 24 * 100
                            //取snr质量百分比和发射功率百分比的整数平均值
                            readSignal = ((100 - shiftedValue.toInt()) * 50 + shiftedSNR.toInt() * 50) / 100

                            //跳转滤波
                            if (currentSignal == -1){
                                // The first reading fills all three slots, so the first averaged
                                // output equals that reading.
                                currentSignal = readSignal
                                previousSignal = readSignal
                                olderSignal = readSignal
                            }else {
                                // Each later reading pushes the older values one slot back and
                                // drops the oldest.
                                olderSignal = previousSignal
                                previousSignal = currentSignal
                                currentSignal = readSignal
                            }
                            // Integer mean of the three slots: a history of 60, 45 and 30 gives
                            // 45.
                            val average = (currentSignal + previousSignal +olderSignal)/3
                            Logger.getDefault().debug("平均信号:$average,历史:$currentSignal,$previousSignal,$olderSignal, 数据 snr:$validSnr,power:$ap_tx_power")
                            //跳转滤波
                            readSignal = average

                        }
                        // Raw mode also reads dev_tx_mcs, ap_tx_freq_khz and dev_tx_freq_khz from
                        // the source, even when disconnected, so a missing key drops the frame.
                        // ap_signal holds the averaged value when connected and 0 otherwise.
                        if (rawOutputEnabled){
                            val jsonObject = JSONObject()
                            //连接状态
                            jsonObject.put("dev_connect", devConnect)
                            //链路发射mcs值
                            jsonObject.put("dev_tx_mcs", json.getInt("dev_tx_mcs"))
                            //索引0的值表示下行链路的信噪比0~100
                            jsonObject.put("ap_snr",ap_snr)
                            //索引0的值表示下行链路的发射功率
                            jsonObject.put("ap_tx_power",ap_tx_power)
                            //信号
                            jsonObject.put("ap_signal",readSignal)
                            //上行链路接收频率（轮询中）
                            jsonObject.put("ap_tx_freq_khz",json.getLong("ap_tx_freq_khz"))
                            //下行链路接收频率（轮询中）
                            jsonObject.put("dev_tx_freq_khz",json.getLong("dev_tx_freq_khz"))
                            emit(jsonObject.toString().toByteArray())
                        }else{
                            emit(readSignal.toString().toByteArray())
                        }
                        // notifySuccess runs once per handled G12 frame, whichever output form was
                        // emitted.
                        notifySuccess()
                    }
                }
                else -> {
                    // Other device types are only logged; nothing is emitted for them.
                    Logger.getDefault().debug("未处理信号质量")
                }
            }
        } catch (e: Exception) {
            Logger.getDefault().debug("处理遥控器信号出错：$e")
        }
    }
}
