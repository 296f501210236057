/*
 * Watches reachability of two TCP targets, the RC and sky endpoints on the AT port. start resets
 * counters and launches a PingThread that pings each target once per second and disconnects its
 * TcpCommManager connection when ping reports total packet loss. stop ends that thread. The
 * secondary target is checked only while isPingEnabled returns true, the primary on every pass.
 */
package com.galbedex.rcsdk.connection2

import android.content.Context
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.connection.TcpCommKey
import com.galbedex.rcsdk.connection.TcpCommManager
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

/**
 * 抽象的连接基类
 */
abstract class LinkMonitor {
    val connectInfo = ConnectInfo(false, 0, 0)

    var listener: CommListener? = null
    var backupListener: CommListener? = null

    private var pingThread: PingThread? = null
    /**
     * Both targets come from property initializers during base construction, so an overriding
     * create method runs before the subclass's own properties are initialised.
     */
    val primaryTarget: TcpCommKey = createPrimaryTarget()
    val secondaryTarget: TcpCommKey = createSecondaryTarget()
    var rcRsrp = 0
    var skyRsrp = 0
    var rcRssi = 0
    var skyRssi = 0
    var rcRsrq = 0
    var skyRsrq = 0
    var rcSnr = 0
    var skySnr = 0
    var rcFailures = 0
    var skyFailures = 0

    open fun isPingEnabled(): Boolean {
        return true
    }

    open fun createPrimaryTarget(): TcpCommKey {
        val ip = RcConstants.resolveRcIp()
        return TcpCommManager.newKey(ip, RcConstants.h30AtPort)
    }

    open fun createSecondaryTarget(): TcpCommKey {
        val ip = RcConstants.resolveSkyIp()
        return TcpCommManager.newKey(ip, RcConstants.h30AtPort)
    }

    open fun start(context: Context?) {
        // Only the RSRP and failure counters are reset here; the RSSI, RSRQ and SNR values keep
        // their last values.
        rcRsrp = 0
        skyRsrp = 0
        rcFailures = 0
        skyFailures = 0

        // Interrupting the old thread before replacing it keeps a repeated start from leaving an
        // earlier loop still pinging.
        pingThread?.interrupt()
        pingThread = PingThread()
        pingThread!!.start()
    }

    open fun stop() {
        try {
            pingThread?.interrupt()
        } catch (e: Exception) {
        }
    }

    /**
     * Removes every double quote and parses the rest, falling back to 0: quoted -85 gives -85,
     * while empty or non-numeric text gives 0.
     */
    fun parseQuotedInt(text: String): Int {
        val unquoted = text.replace("\"", "")
        return unquoted.toIntOrNull() ?: 0
    }

    inner class PingThread : Thread() {
        // Starts true, so an interrupt that comes before run still ends the loop.
        @Volatile
        var running: Boolean = true

        /**
         * Clearing running first means that when sleep throws InterruptedException, which run
         * swallows, the next loop check fails and the thread exits.
         */
        override fun interrupt() {
            running = false
            super.interrupt()
        }

        override fun run() {
            while (running) {
                try {
                    Thread.sleep(1000)

                    // 目标不可达时断开对应连接
                    if (isPingEnabled()) {
                        // With -c 1 ping sends one echo, and with -w 2 the whole command stops
                        // after two seconds, so each check blocks about that long at most.
                        var ret: String = execCommand("ping -c 1 -w 2 " + secondaryTarget.serverIp)
                        // Detection is a plain substring match on ping's summary, so output
                        // without that phrase leaves the connection alone.
                        if (ret.indexOf("100% packet loss") != -1) {
                            TcpCommManager.disconnect(secondaryTarget)
                        }
                    }


                    val ret: String = execCommand("ping -c 1 -w 2 " + primaryTarget.serverIp)

                    if (ret.indexOf("100% packet loss") != -1) {
                        TcpCommManager.disconnect(primaryTarget)
                    }
                } catch (e: Exception) {
                }
            }
        }

        @Throws(IOException::class, InterruptedException::class)
        fun execCommand(cmd: String): String {
            val process: Process = Runtime.getRuntime().exec(cmd)
            process.waitFor()
            val reader: BufferedReader = BufferedReader(InputStreamReader(process.inputStream))
            val errorReader: BufferedReader = BufferedReader(InputStreamReader(process.errorStream))
            val buf: StringBuilder = StringBuilder("")
            var line: String? = null
            // Stdout lines come first, then stderr lines, each followed by a semicolon, giving
            // callers one flat string to search.
            line = reader.readLine()
            while (line != null) {
                buf.append(line)
                buf.append(';')
                line = reader.readLine()
            }
            line = errorReader.readLine()
            while (line != null) {
                buf.append(line)
                buf.append(';')
                line = errorReader.readLine()
            }
            // Releases the exited process and closes its streams.
            process.destroy()
            return buf.toString()
        }
    }

    data class ConnectInfo(var connect: Boolean, var rcSignal: Int, var skySignal: Int) {
        /**
         * connect is written as a quoted string and the signals as bare numbers, so
         * ConnectInfo(true, 3, 4) gives {"connect":"true","rcSignal":3,"skySignal":4}.
         */
        fun toJson(): String {
            var strObj: String = "{\"connect\":\""
            strObj += connect
            strObj += "\","
            strObj += "\"rcSignal\":"
            strObj += rcSignal
            strObj += ","
            strObj += "\"skySignal\":"
            strObj += skySignal
            strObj += "}"
            return strObj
        }
    }
}
