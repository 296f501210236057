/*
 * Drives a gimbal payload by handing yaw, pitch, angle, preset and settings requests to a shared
 * control core, which writes its String commands as bytes through this payload's writeData.
 * Remote-controller button events go first to the base class and then to a GimbalButtonHandler,
 * whose callbacks route back into controlYaw, controlPitch and akey. Inbound bytes are passed
 * unchanged to the same core. The LED is switched by sending AT text directly, not through the
 * core.
 */
package com.galbedex.rcsdk.common.payload

import com.galbedex.rcsdk.async.ByteConverter
import com.galbedex.rcsdk.common.GimbalMoveMode
import com.galbedex.rcsdk.common.PayloadIndexType
import com.galbedex.rcsdk.common.button.ButtonAction
import com.galbedex.rcsdk.common.button.GimbalButtonHandler
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.pipeline.Pipeline
import com.galbedex.rcsdk.internal.payload.GalbedexGimbalControlCore
import com.galbedex.rcsdk.log.Logger

class C20Gimbal(
    payloadIndexType: PayloadIndexType,
    pipeline: Pipeline,
    connectId: String
) :
    BasePayload(payloadIndexType, pipeline, connectId) {
    /**
     * Maps stick and preset-button events onto this class's public control methods, so
     * button-driven moves take the same path as direct calls; its minimum speed, speed mode and
     * scale are set through the setRCButton methods below.
     */
    private val gimbalButtonHandler = object : GimbalButtonHandler() {
        override fun onControlYaw(speed: Float) {
            controlYaw(speed)
        }

        override fun onControlPitch(speed: Float) {
            controlPitch(speed)
        }

        override fun onAkeyTop() {
            akey(AKey.TOP)
        }

        override fun onAkeyMid() {
            akey(AKey.MID)
        }

        override fun onAkeyDown() {
            akey(AKey.DOWN)
        }
    }

    /**
     * Adapter that lets the core check connection state and send data through this payload; each
     * String command is encoded with toByteArray, which uses UTF-8, before writeData.
     */
    private val galbedexGimbalControlCore = object : GalbedexGimbalControlCore() {
        override fun isConnected(): Boolean = this@C20Gimbal.isConnected()

        override fun writeData(cmd: String) {
            this@C20Gimbal.writeData(cmd.toByteArray())
        }
    }

    /**
     * When true, each received chunk is also logged as hex after the core has consumed it.
     */
    var isDebug = false

    /**
     * Locks on this instance, so this payload's connect and disconnect callbacks never run at the
     * same time.
     */
    @Synchronized
    override fun onConnected() {
        super.onConnected()
    }

    @Synchronized
    override fun onDisconnect() {
        super.onDisconnect()
    }

    override val payloadType: PayloadType
        get() = PayloadType.C20_GIMBAL

    override fun onReadData(data: ByteArray) {
        galbedexGimbalControlCore.receiveData(data)
        if (isDebug) {
            Logger.getDefault().debug(ByteConverter.bytesToHex(data))
        }
    }

    fun setRCButtonControlMinSpeed(speed: Float) {
        gimbalButtonHandler.setMinSpeed(speed)
    }

    fun setRCButtonControlSpeedMode(mode: GimbalMoveMode, gear: Float) {
        gimbalButtonHandler.setSpeedMode(mode, gear)
    }

    fun setRCButtonControlSpeedScale(scale: Float) {
        gimbalButtonHandler.speedScale = scale
    }

    fun controlYaw(speed: Float) {
        galbedexGimbalControlCore.controlYaw(speed)
    }

    fun controlPitch(speed: Float) {
        galbedexGimbalControlCore.controlPitch(speed)
    }

    fun gotoYaw(angle: Float) {
        galbedexGimbalControlCore.gotoYaw(angle)
    }

    fun gotoPitch(angle: Float) {
        galbedexGimbalControlCore.gotoPitch(angle)
    }

    fun gotoRoll(angle: Float) {
        galbedexGimbalControlCore.gotoRoll(angle)
    }

    fun akey(key: AKey) {
        galbedexGimbalControlCore.akey(key)
    }

    fun getModel(callBack: CompletionCallbackWith<String>) {
        galbedexGimbalControlCore.getModel(callBack)
    }

    fun getGimbalVersion(callBack: CompletionCallbackWith<String>) {
        galbedexGimbalControlCore.getVersion(callBack)
    }

    fun setGimbalControlMode(mode: GimbalControlMode) {
        galbedexGimbalControlCore.setGimbalControlMode(mode)
    }

    fun setGimbalCalibration(calibration: GimbalCalibration) {
        galbedexGimbalControlCore.setGimbalCalibration(calibration)
    }

    fun setGimbalFineTuning(fineTuning: GimbalFineTuning) {
        galbedexGimbalControlCore.setGimbalFineTuning(fineTuning)
    }


    /**
     * Last LED state sent from this object, not read back from the device; it starts false, so the
     * first toggleLED() sends the on command.
     */
    private var LEDOn = false


    fun toggleLED() {
        toggleLED(!LEDOn)
    }

    /**
     * Records the requested state before sending: true sends -t1, false sends -t0.
     */
    fun toggleLED(offON: Boolean) {
        LEDOn = offON
        val s = if (offON) {
            "AT+LED -t1\r\n"
        } else {
            "AT+LED -t0\r\n"
        }
        sendCMDData(s)
    }

    override fun onHandleButton(
        action: ButtonAction,
        oldValue: Int,
        newValue: Int,
        buttonValues: IntArray,
        callback: CompletionCallback
    ) {
        // Base handling runs before the gimbal handler sees the same event.
        super.onHandleButton(action, oldValue, newValue, buttonValues, callback)
        gimbalButtonHandler.onHandleButton(action, oldValue, newValue, buttonValues, callback)
    }

    private fun sendCMDData(cmd: String) {
        writeData(cmd.toByteArray())
    }
}
