/*
 * Connects a gimbal control core to a payload on the shared pipeline. Received bytes go straight
 * to the core, and in debug mode they are also logged as hex. Commands from the core are encoded
 * to bytes and written through this payload. Speed, angle and preset methods forward directly to
 * the core. Remote-controller buttons pass through the base payload and then a gimbal button
 * handler, whose hooks call back into those same methods. The tuning setters only shape how button
 * input becomes speed.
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

/**
 * 适用于C10Pro的云台
 */
@Deprecated("使用C10Pro代替")
class C10ProGimbal(
    payloadIndexType: PayloadIndexType,
    pipeline: Pipeline,
    connectId: String
) : BasePayload(payloadIndexType, pipeline, connectId) {


    override val payloadType: PayloadType
        get() = PayloadType.C10PRO_GIMBAL

    override fun onReadData(data: ByteArray) {
        galbedexGimbalControlCore.receiveData(data)
        if (isDebug) {
            Logger.getDefault().debug(ByteConverter.bytesToHex(data))
        }
    }

    /**
     * The setter copies the flag into the core, so this class and the core switch debug output
     * together.
     */
    var isDebug = false
        set(value) {
            field = value
            galbedexGimbalControlCore.isDebug = value
        }


    /**
     * The core's connection check and writes are delegated to this payload, which owns the
     * pipeline link.
     */
    private val galbedexGimbalControlCore = object : GalbedexGimbalControlCore() {
        override fun isConnected(): Boolean {
            return this@C10ProGimbal.isConnected()
        }

        override fun writeData(cmd: String) {
            this@C10ProGimbal.writeData(cmd.toByteArray())
        }
    }

    /**
     * Both overrides only call super, holding this instance's monitor while they do.
     */
    @Synchronized
    override fun onConnected() {
        super.onConnected()

    }

    @Synchronized
    override fun onDisconnect() {
        super.onDisconnect()
    }

    // 遥控按键控制参数

    fun setRCButtonControlMinSpeed(speed: Float) {
        // Stored in the button handler, so it affects button-driven motion and not direct
        // controlYaw or controlPitch calls.
        gimbalButtonHandler.setMinSpeed(speed)
    }

    fun setRCButtonControlSpeedMode(mode:GimbalMoveMode, gear:Float){
        gimbalButtonHandler.setSpeedMode(mode,gear)
    }

    fun setRCButtonControlSpeedScale(scale:Float){
        gimbalButtonHandler.speedScale = scale
    }

    /**
     * The control methods send a rotation speed, while the goto methods send a target angle.
     */
    fun controlYaw(speed:Float) {
        galbedexGimbalControlCore.controlYaw(speed)
    }

    fun controlPitch(speed: Float) {
        galbedexGimbalControlCore.controlPitch(speed)
    }

    fun gotoYaw(angle:Float){
        galbedexGimbalControlCore.gotoYaw(angle)
    }

    fun gotoPitch(angle:Float){
        galbedexGimbalControlCore.gotoPitch(angle)
    }

    fun akey(value: AKey){
        galbedexGimbalControlCore.akey(value)
    }

    fun getModel(callBack: CompletionCallbackWith<String>){
        galbedexGimbalControlCore.getModel(callBack)
    }

    /// 按键处理
    override fun onHandleButton(
        action: ButtonAction,
        oldValue: Int,
        newValue: Int,
        buttonValues: IntArray,
        callback: CompletionCallback
    ) {
        // The base payload handles the button first, then the gimbal handler receives the same
        // values and callback.
        super.onHandleButton(action, oldValue, newValue, buttonValues, callback)
        gimbalButtonHandler.onHandleButton(action, oldValue, newValue, buttonValues, callback)
    }

    /**
     * Maps button input to yaw and pitch speeds and to the three AKey presets (TOP, MID, DOWN),
     * all through this class's public methods.
     */
    private val gimbalButtonHandler = object : GimbalButtonHandler() {
        override fun onControlYaw(speed: Float) {
            this@C10ProGimbal.controlYaw(speed)
        }

        override fun onControlPitch(speed: Float) {
            this@C10ProGimbal.controlPitch(speed)
        }

        override fun onAkeyTop() {
            this@C10ProGimbal.akey(AKey.TOP)
        }

        override fun onAkeyMid() {
            this@C10ProGimbal.akey(AKey.MID)
        }

        override fun onAkeyDown() {
            this@C10ProGimbal.akey(AKey.DOWN)
        }
    }
}
