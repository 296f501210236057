/*
 * Maintains two TCP links to AT-command endpoints, primary and secondary, and turns the primary's
 * signal reports into one quality score. start connects each target with its own listener, and on
 * success a background thread sends an auth command and then enabling commands. Bytes from both
 * links go through dispatchData into parseLines, which forwards each line raw and sends primary
 * content lines to parseSignalInfo. That method keeps rc and sky readings between calls, merges
 * them, scores them and publishes connectInfo as JSON.
 */
package com.galbedex.rcsdk.connection2

import android.content.Context
import android.text.TextUtils
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.connection.TcpCommManager
import com.galbedex.rcsdk.log.MathUtils

class AtSignalHandler : LinkMonitor() {

    /**
     * Writes to the primary link only.
     */
    fun sendData(data: ByteArray) {
        TcpCommManager.sendData(primaryTarget, data)
    }

    fun discardData(data: ByteArray) {

    }

    /**
     * Decodes with the platform default charset and splits on CRLF, so a chunk ending in CRLF
     * yields a trailing empty piece. Every piece, OK and empty ones included, is forwarded raw. No
     * buffering is done, so a line split across two chunks is handled as two fragments.
     */
    fun parseLines(datas: ByteArray, isSky: Boolean) {
        String(datas).split("\r\n").forEach {
            if (isSky) {
                backupListener?.onReadData(it.toByteArray())
            } else {
                listener?.onReadData(it.toByteArray())
            }
            // Blank pieces and bare OK acknowledgements stop after forwarding.
            if (!TextUtils.isEmpty(it) && !("OK" == it)) {
                if (isSky) {
                    handleDrpri(it)
                } else {
                    parseSignalInfo(it)
                }
            }
        }
    }

    fun computeSignalQuality(
        rssi: Int,       // clamped to -121 ~ -64
        rsrp: Int,       // clamped to -114 ~ -89
        rsrq: Int,       // clamped to -176 ~ -95
        snr: Int,        // scored in steps from 10 to 100
    ): Int {
        // Clamp each value to its valid range and calculate relative quality (0–100)
        val rssiScore = ((MathUtils.clamp(rssi, -121, -64) - (-121)).toFloat() / (-64 - (-121)) * 100).toInt()
        // Example: rsrp -100 gives (-100+114)/25*100 = 56; at or below -114 it scores 0, at or
        // above -89 it scores 100.
        val rsrpScore = ((MathUtils.clamp(rsrp, -114, -89) - (-114)).toFloat() / (-89 - (-114)) * 100).toInt()
        val rsrqScore = ((MathUtils.clamp(rsrq, -176, -95) - (-176)).toFloat() / (-95 - (-176)) * 100).toInt()

        // The first threshold exceeded wins: snr 20 gives 100, 19 gives 90 because the test is
        // strictly greater, and -5 or lower gives 10.
        val snrScore = when {
            snr > 19 -> 100
            snr > 16 -> 90
            snr > 13 -> 80
            snr > 10 -> 70
            snr > 7 -> 60
            snr > 4 -> 50
            snr > 1 -> 40
            snr > -2 -> 30
            snr > -5 -> 20
            else -> 10
        }

        // Define weights (total = 100%)
        val wRssi = 0
        val wRsrp =0
        val wRsrq = 0
        val wSnr = 100

        // Compute weighted average
        val quality = (rssiScore * wRssi + rsrpScore * wRsrp + rsrqScore * wRsrq + snrScore * wSnr) / 100

        // With these weights the sum reduces to snrScore*100/100, so the other three scores never
        // change the result; snr 12 returns 70.
        return quality
    }

    fun parseSignalInfo(response: String) {
        // Matched with contains, so the tag may appear anywhere in the line.
        if (response.contains("^DAPRI:")) {
            try {

                // Keeps only the text between the first and second colon.
                val data = response.split(":")[1].trim()

                val dataArray = data.split(",")

                // Fewer than 19 fields ignores the line and leaves stored readings unchanged.
                if (dataArray.size > 18) {
                    // Field 1 picks the stored set to overwrite from fields 2, 4, 5 and 6. Any
                    // other value updates nothing but still recomputes and republishes from
                    // earlier readings.
                    if (dataArray[1] == "1") {
                        rcRssi = parseQuotedInt(dataArray[2])
                        rcRsrp = parseQuotedInt(dataArray[4])
                        rcRsrq = parseQuotedInt(dataArray[5])
                        rcSnr = parseQuotedInt(dataArray[6])
                    } else if (dataArray[1] == "2") {
                        skyRssi = parseQuotedInt(dataArray[2])
                        skyRsrp = parseQuotedInt(dataArray[4])
                        skyRsrq = parseQuotedInt(dataArray[5])
                        skySnr = parseQuotedInt(dataArray[6])
                    }

                    // 更新connectInfo（使用平均数或其他策略）
                    val finalRssi = if (rcRssi != 0 && skyRssi != 0) {
                        (rcRssi + skyRssi) / 2
                    } else if (rcRssi != 0) {
                        rcRssi
                    } else {
                        // Reached when rcRssi is 0, so skyRssi is taken even if also 0. Negative
                        // pairs truncate toward zero: -80 and -85 give -82.
                        skyRssi
                    }

                    // Every final value follows the rule used for rssi: zero counts as
                    // unreported, two nonzero values are averaged with integer division (10 and 15
                    // give 12), and both zero gives 0.
                    val finalRsrp = if (rcRsrp != 0 && skyRsrp != 0) {
                        (rcRsrp + skyRsrp) / 2
                    } else if (rcRsrp != 0) {
                        rcRsrp
                    } else {
                        skyRsrp
                    }

                    val finalRsrq = if (rcRsrq != 0 && skyRsrq != 0) {
                        (rcRsrq + skyRsrq) / 2
                    } else if (rcRsrq != 0) {
                        rcRsrq
                    } else {
                        skyRsrq
                    }

                    val finalSnr = if (rcSnr != 0 && skySnr != 0) {
                        (rcSnr + skySnr) / 2
                    } else if (rcSnr != 0) {
                        rcSnr
                    } else {
                        skySnr
                    }

                    // Since only SNR is weighted, finalSnr alone decides rcSignal.
                    connectInfo.rcSignal = (
                        computeSignalQuality(
                            finalRssi,
                            finalRsrp,
                            finalRsrq,
                            finalSnr
                        )
                    )
                    // 通知监听者信号信息更新
                    listener?.let {
                        // The primary listener receives this JSON after the raw line parseLines
                        // already forwarded.
                        it.onReadData(connectInfo.toJson().toByteArray())
                    }
                }
            } catch (e: Exception) {
                // Fields assigned before an exception keep their new values, and no JSON is sent.
                e.printStackTrace()
            }
        } else if (response.contains("^DRPRI:")) {

        }
    }

    fun handleDrpri(response: String) {

    }


    /**
     * Kept as fields so the objects passed to connect in start are the ones removed in stop.
     */
    val primaryListener = PrimaryListener()
    val secondaryListener = SecondaryListener()

    override fun start(context: Context?) {
        TcpCommManager.connect(primaryTarget, primaryListener)
        TcpCommManager.connect(secondaryTarget, secondaryListener)
        super.start(context)
    }

    override fun stop() {
        super.stop()
        TcpCommManager.sendData(primaryTarget, "at^dapr=0".toByteArray())
        TcpCommManager.sendData(secondaryTarget, "at^drpr=0".toByteArray())
        TcpCommManager.removeListener(secondaryTarget, secondaryListener)
        TcpCommManager.removeListener(primaryTarget, primaryListener)
    }

    inner class PrimaryListener : CommListener {
        /**
         * Blocks 100 ms before each of the three sends, hence its own thread. The connect flag
         * reflects the link state only after all sends.
         */
        private fun initSession(carrier: AtSignalHandler) {
            Thread.sleep(100L)
            val command = "AT+AUTH=${RcConstants.atAuthUser},${RcConstants.atAuthPassword}"
            TcpCommManager.sendData(carrier.primaryTarget, command.toByteArray())
            Thread.sleep(100L)
            TcpCommManager.sendData(carrier.primaryTarget, "at^dapr=1".toByteArray())
            Thread.sleep(100L)
            TcpCommManager.sendData(carrier.primaryTarget, "at^dlks=1".toByteArray())
            // A drop or stop during the sleeps has already cleared the flag, so it stays cleared.
            carrier.connectInfo.connect = TcpCommManager.isConnected(carrier.primaryTarget)
        }

        override fun onConnectSuccess() {
            Thread { initSession(this@AtSignalHandler) }.start()
        }

        override fun onConnectFail(e: SkyException?) {
            // Only the primary link changes connectInfo.connect.
            connectInfo.connect = false
        }

        override fun onDisconnect() {
            connectInfo.connect = false
        }

        override fun onReadData(data: ByteArray?) {
            // A null payload returns without dispatching; false marks primary data.
            dispatchData(this@AtSignalHandler, data ?: return, false)
        }
    }

    inner class SecondaryListener : CommListener {
        /**
         * Same paced sequence as the primary session, with a different enabling command and no
         * connect-flag update.
         */
        private fun initSecondarySession(carrier: AtSignalHandler) {
            Thread.sleep(100L)
            val command = "AT+AUTH=${RcConstants.atAuthUser},${RcConstants.atAuthPassword}"
            TcpCommManager.sendData(carrier.secondaryTarget, command.toByteArray())
            Thread.sleep(100L)
            TcpCommManager.sendData(carrier.secondaryTarget, "at^drpr=1".toByteArray())
            Thread.sleep(100L)
            TcpCommManager.sendData(carrier.secondaryTarget, "at^dlks=1".toByteArray())
        }

        override fun onConnectSuccess() {
            Thread { initSecondarySession(this@AtSignalHandler) }.start()
        }

        override fun onConnectFail(e: SkyException?) {

        }

        override fun onDisconnect() {

        }

        override fun onReadData(data: ByteArray?) {
            // true routes lines to backupListener and handleDrpri instead of parseSignalInfo.
            dispatchData(this@AtSignalHandler, data ?: return, true)
        }
    }

    companion object {
        fun dispatchData(target:AtSignalHandler, data: ByteArray, isSky: Boolean) {
            target.parseLines(data, isSky)
        }
    }

}
