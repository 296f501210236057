/*
 * Bridges encoded string commands to the two controllers of a video-link module and turns their
 * callbacks back into encoded replies. handleCommand decodes a message and calls the pairing or
 * UART methods. start must run first: before it, both controller fields are null and no controller
 * call is made. D2d callbacks keep connectInfo current and report through listener, while UART
 * results go out through backupListener. The uartReady and uartBaudrate fields let a baudrate
 * query made before the UART is ready be answered later from onUartReady.
 */
package com.galbedex.rcsdk.connection2

import android.content.Context
import com.fishsemi.sdk.aircontrol.AirControlListener
import com.fishsemi.sdk.aircontrol.AirController
import com.fishsemi.sdk.d2dcontrol.D2dControlListener
import com.fishsemi.sdk.d2dcontrol.D2dController
import com.galbedex.rcsdk.async.CommandCodec

/**
 * 图传模块
 */
class H16VideoModule : LinkMonitor() {
    private var d2dController: D2dController? = null
    private var airController: AirController? = null
    private val d2dListener = D2dListener()
    private val airListener = AirListener()
    /**
     * Set only by onUartReady; it decides whether a baudrate query is answered at once or held
     * until the UART becomes ready.
     */
    private var uartReady = false
    // 最近一次查询波特率时的参数，-1 表示尚未查询
    private var uartBaudrate = -1


    /**
     * Decode errors, missing arguments and non-numeric arguments throw and are dropped with no
     * reply. For example, getUartBaudrate with an empty args list throws an index error. Command
     * names not listed below are ignored.
     */
    fun handleCommand(data: ByteArray) {
        try {
            val msg = CommandCodec.decode(data)
            when (msg.cmd) {
                REQUEST_PAIR_AIR -> {
                    d2dController?.requestPairAir()
                }

                GET_UART_BAUDRATE -> {
                    // Stored before the ready check, so onUartReady can repeat the query later
                    // with the same argument.
                    uartBaudrate = msg.args[0].toInt()
                    if (uartReady) {
                        val baudRate = airController?.getUartBaudrate(msg.args[0].toInt())
                        // If airController is null, baudRate is null and the reply carries the
                        // text "null", because toString is called on a nullable Int.
                        backupListener?.onReadData(CommandCodec.encode(GET_UART_BAUDRATE, baudRate.toString()))
                    }
                }

                SET_UART_BAUDRATE -> {
                    // No reply is sent here; the result is reported from onSetUartBaudrateDone.
                    airController?.setUartBaudrate(msg.args[0].toInt(), msg.args[1].toInt())
                }
            }
        }catch (e:Exception){

        }
    }

    /**
     * Each controller is stored before its start call. If the d2d start throws, the air controller
     * is never created.
     */
    override fun start(context: Context?) {
        val d2d = D2dController( context,d2dListener)
        d2dController = d2d
        d2d.start()
        val air = AirController(context,airListener)
        airController = air
        air.start()
    }

    override fun stop() {
        d2dController?.stop()
        airController?.stop()
    }

    private inner class D2dListener :D2dControlListener{
        override fun onLinkConnectionChanged(linkConnected: Boolean) {
            connectInfo.connect = linkConnected
            // On link loss both signal values drop to 0, so the JSON sent next carries no stale
            // dBm values.
            if(!linkConnected){
                connectInfo.rcSignal = 0
                connectInfo.skySignal = 0
            }
            listener?.onReadData(CommandCodec.encode(ON_CONTROLLER_SIGNAL_CHANGED, connectInfo.toJson()))
        }

        override fun onAirSignalChanged(dbm: Int) {
            // Only stored; the air value goes out with the next link or controller signal event.
            connectInfo.skySignal = dbm
        }

        override fun onControllerSignalChanged(dbm: Int) {
            connectInfo.rcSignal = dbm
            listener?.onReadData(CommandCodec.encode(ON_CONTROLLER_SIGNAL_CHANGED, connectInfo.toJson()))
        }

        override fun onPairAirDone(success: Boolean) {
            // The reply reuses the request's command name, with "1" for success and "0" otherwise.
            listener?.onReadData(CommandCodec.encode(REQUEST_PAIR_AIR, if(success)"1"else"0"))
        }
    }

    private inner class AirListener: AirControlListener {
        override fun onCameraReady(ready: Boolean) {

        }

        override fun onCaptureReady(ready: Boolean) {

        }

        override fun onToggleCaptureModeDone(result: AirController.Result?) {

        }

        override fun onTakePhotoDone(result: AirController.Result?) {

        }

        override fun onCaptureModeChanged(mode: AirController.CaptureMode?) {

        }

        override fun onStartVideoRecordingDone(result: AirController.Result?) {

        }

        override fun onStopVideoRecordingDone(result: AirController.Result?) {

        }

        override fun onVideoRecordingStatusChanged(recording: Boolean) {

        }

        override fun onFreeSpaceChanged(freeSpace: Int) {

        }

        override fun onSetVideoStreamIdDone(result: AirController.Result?) {

        }

        override fun onVideoStreamIdChanged(streamId: Int) {

        }

        override fun onUartReady(ready: Boolean) {
            uartReady = ready
            // After the first query, every later change to ready sends the answer again, because
            // uartBaudrate is never reset to -1. A UART that is not ready is not queried.
            if(ready && uartBaudrate!=-1){
                val baudRate = airController?.getUartBaudrate(uartBaudrate)
                backupListener?.onReadData(CommandCodec.encode(GET_UART_BAUDRATE, baudRate.toString()))
            }
        }

        override fun onSetUartBaudrateDone(result: AirController.Result?) {
            // Any result other than SUCCESS, including null, is reported as "0".
            backupListener?.onReadData(CommandCodec.encode(SET_UART_BAUDRATE,if(result== AirController.Result.SUCCESS)"1"else"0"))
        }
    }

    companion object{
        /**
         * Each name serves both as an incoming command and as the name of its reply.
         */
        const val REQUEST_PAIR_AIR = "requestPairAir"
        const val GET_UART_BAUDRATE = "getUartBaudrate"
        const val SET_UART_BAUDRATE = "setUartBaudrate"
        const val ON_CONTROLLER_SIGNAL_CHANGED = "onControllerSignalChanged"
    }
}
