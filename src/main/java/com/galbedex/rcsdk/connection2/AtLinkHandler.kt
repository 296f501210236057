/*
 * Speaks an AT command protocol over two TCP targets and passes the replies on to two listeners.
 * start connects the primary target with mainListener and the secondary target with authListener.
 * On each connect a background thread sends an AT+AUTH line. The primary target also gets
 * "at^dapr=1" and, if it is still connected, a connect=true status. Incoming bytes are split into
 * CRLF lines. Primary lines update rcRsrp, skyRsrp and rcSignal from ^DAPRI: reports before going
 * to listener, and secondary lines go to backupListener unchanged.
 */
package com.galbedex.rcsdk.connection2

import android.content.Context
import android.text.TextUtils
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.connection.TcpCommKey
import com.galbedex.rcsdk.connection.TcpCommManager

class AtLinkHandler : LinkMonitor() {

    private val mainListener = object : CommListener {
        override fun onConnectSuccess() {
            // Runs on its own thread so the two 100 ms pauses before the auth line and the
            // at^dapr=1 line do not block the thread that reported the connect.
            Thread {
                Thread.sleep(100)
                TcpCommManager.sendData(
                    primaryTarget,
                    "AT+AUTH=${RcConstants.atAuthUser},${RcConstants.atAuthPassword}".toByteArray()
                )
                Thread.sleep(100)
                TcpCommManager.sendData(primaryTarget, "at^dapr=1".toByteArray())
                // A drop or stop during the sleeps has already reported the link down.
                if (!TcpCommManager.isConnected(primaryTarget)) return@Thread

                // connect becomes true only after both lines were sent. onConnectFail clears it
                // without notifying anyone, unlike onDisconnect.
                connectInfo.connect = true
                listener?.onReadData(connectInfo.toJson().toByteArray())

            }.start()
        }

        override fun onConnectFail(e: SkyException?) {
            connectInfo.connect = false
        }

        override fun onDisconnect() {
            connectInfo.connect = false
            listener?.onReadData(connectInfo.toJson().toByteArray())
        }

        override fun onReadData(data: ByteArray?) {
            if (data == null) return
            dispatchLines(data, false)
        }
    }

    /**
     * The secondary target only gets the auth line, and its connect, failure and disconnect events
     * change no state.
     */
    private val authListener = object : CommListener {
        override fun onConnectSuccess() {
            Thread {
                Thread.sleep(100)
                TcpCommManager.sendData(
                    secondaryTarget,
                    "AT+AUTH=${RcConstants.atAuthUser},${RcConstants.atAuthPassword}".toByteArray()
                )
            }.start()
        }

        override fun onConnectFail(e: SkyException?) {
        }

        override fun onDisconnect() {
        }

        override fun onReadData(data: ByteArray?) {
            if (data == null) return
            dispatchLines(data, true)
        }
    }

    override fun isPingEnabled(): Boolean = false

    override fun createPrimaryTarget(): TcpCommKey =
        TcpCommManager.newKey(RcConstants.resolveH20RcIp(), RcConstants.h20RcAtPort)

    override fun createSecondaryTarget(): TcpCommKey =
        TcpCommManager.newKey(RcConstants.resolveH20SkyIp(), RcConstants.h20SkyAtPort)

    override fun start(context: Context?) {
        TcpCommManager.connect(primaryTarget, mainListener)
        TcpCommManager.connect(secondaryTarget, authListener)
        super.start(context)
    }

    override fun stop() {
        super.stop()
        TcpCommManager.sendData(primaryTarget, "at^dapr=0".toByteArray())
        TcpCommManager.removeListener(primaryTarget, mainListener)
        TcpCommManager.removeListener(secondaryTarget, authListener)
    }

    fun sendToRc(data: ByteArray) {
        TcpCommManager.sendData(primaryTarget, data)
    }

    fun sendToAirLink(data: ByteArray) {
        TcpCommManager.sendData(secondaryTarget, data)
    }

    private fun dispatchLines(datas: ByteArray, isSky: Boolean) {
        // Bytes are decoded with the platform default charset. A read of "OK\r\n^DAPRI: ...\r\n"
        // gives "OK", the ^DAPRI line and a trailing empty piece, which is skipped.
        String(datas).split("\r\n").forEach { line ->
            if (TextUtils.isEmpty(line)) return@forEach

            if (isSky) {
                backupListener?.onReadData(line.toByteArray())
            } else {
                handleDaprResponse(line)
                listener?.onReadData(line.toByteArray())
            }
        }
    }

    private fun handleDaprResponse(response: String) {
        if (response.contains("^DAPRI:", true)) {
            val content = response
                .replace(" ", "")
                .replace("^DAPRI:", "", true)

            val parts = content.split(",")
            // Only reports with at least seven comma-separated fields are used; shorter ones leave
            // the rsrp values and quality unchanged.
            if (parts.isEmpty() || parts.size <= 6) return

            // field 1 selects the side (1 = rc, 2 = sky), field 5 holds its value
            if (parts[1] == "1") {
                rcRsrp = parseQuotedInt(parts[5])
            } else if (parts[1] == "2") {
                skyRsrp = parseQuotedInt(parts[5])
            }

            // Zero counts as no reading. With rcRsrp -90 and skyRsrp -100 the quality is -190 / 2
            // = -95, and with skyRsrp still 0 it is just -90. Integer division truncates toward
            // zero, so -91 and -100 also give -95.
            val quality = when {
                rcRsrp != 0 && skyRsrp != 0 ->
                    (rcRsrp + skyRsrp) / 2
                rcRsrp != 0 -> rcRsrp
                skyRsrp != 0 -> skyRsrp
                else -> 0
            }

            connectInfo.rcSignal = quality
            // The quality update goes to backupListener, not listener, although the report arrived
            // on the primary target.
            backupListener?.onReadData(connectInfo.toJson().toByteArray())
        } else if (response.contains("^DRPRI:", true)) {
            // ^DRPRI: reports are ignored
        }
    }
}
