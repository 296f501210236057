/*
 * Exposes one gimbal controller and one camera controller over the payload's single link. Each
 * controller builds text commands, which are encoded to bytes and written through this payload's
 * writeData, and asks the payload for its connection state. Every incoming chunk is given to both
 * controllers. Remote controller button events pass through the base handling first, then to two
 * handler objects that call back into this class's public methods, so a button press takes the
 * same path as a direct API call.
 */
package com.galbedex.rcsdk.common.payload

import com.galbedex.rcsdk.aicamera.CameraControl
import com.galbedex.rcsdk.common.GimbalMoveMode
import com.galbedex.rcsdk.common.PayloadIndexType
import com.galbedex.rcsdk.common.button.ButtonAction
import com.galbedex.rcsdk.common.button.CameraButtonHandler
import com.galbedex.rcsdk.common.button.GimbalButtonHandler
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.pipeline.Pipeline
import com.galbedex.rcsdk.internal.payload.GalbedexGimbalControlCore

/**
 * C10 payload that routes gimbal calls to a GalbedexGimbalControlCore and camera calls to a
 * CameraControl, both over one link. Remote controller buttons are mapped onto the same methods.
 */
class C10(
    payloadIndexType: PayloadIndexType,
    pipeline: Pipeline,
    connectId: String
) : BasePayload(payloadIndexType, pipeline, connectId) {

    /**
     * Turns remote controller button input into yaw and pitch speeds and AKey presses. It holds
     * the min speed, speed mode and scale set through the setRCButtonControl methods below.
     */
    private val gimbalButtonHandler = object : GimbalButtonHandler() {

        override fun onControlYaw(speed: Float) {
            this@C10.controlYaw(speed)
        }

        override fun onControlPitch(speed: Float) {
            this@C10.controlPitch(speed)
        }

        override fun onAkeyTop() {
            this@C10.akey(AKey.TOP)
        }

        override fun onAkeyMid() {
            this@C10.akey(AKey.MID)
        }

        override fun onAkeyDown() {
            this@C10.akey(AKey.DOWN)
        }
    }

    private val cameraButtonHandler = object : CameraButtonHandler() {

        override fun onTakePicture(callBack: CompletionCallback?) {
            this@C10.takePicture(callBack)
        }

        override fun onStartRecordVideo(callBack: CompletionCallback?) {
            this@C10.startRecordVideo(callBack)
        }

        override fun onStopRecordVideo(callBack: CompletionCallback?) {
            this@C10.stopRecordVideo(callBack)
        }

        // Toggles recording based on the current record state
        override fun onRecordVideo(callBack: CompletionCallback?) {
            // A null state is treated like false, so recording starts. If the query fails, the
            // exception goes to callBack and neither start nor stop is sent.
            this@C10.getRecordVideoState(object : CompletionCallbackWith<Boolean> {
                override fun onSuccess(result: Boolean?) {
                    if (result == true) {
                        this@C10.stopRecordVideo(callBack)
                    } else {
                        this@C10.startRecordVideo(callBack)
                    }
                }

                override fun onFailure(e: SkyException?) {
                    callBack?.onResult(e)
                }
            })
        }
    }

    /**
     * Gimbal side of the link. Command strings are encoded with toByteArray, which uses UTF-8,
     * before writing, and connection state is read from this payload rather than tracked here.
     */
    private val galbedexGimbalControlCore = object : GalbedexGimbalControlCore() {
        override fun isConnected(): Boolean {
            return this@C10.isConnected()
        }

        override fun writeData(cmd: String) {
            this@C10.writeData(cmd.toByteArray())
        }
    }

    /**
     * Camera side of the same link. Its writes share the transport with the gimbal core, so
     * replies for both come back through onReadData.
     */
    private val topCameraCore = object : CameraControl() {
        override val isConnected: Boolean
            get() = this@C10.isConnected()

        override fun writeData(cmd: String) {
            this@C10.writeData(cmd.toByteArray())
        }
    }

    override val payloadType: PayloadType
        get() = PayloadType.C10

    /**
     * Both cores see every chunk. The gimbal core gets the raw bytes and the camera core gets a
     * UTF-8 decoded string, so a chunk that breaks a multi-byte character reaches the camera core
     * in altered form.
     */
    override fun onReadData(data: ByteArray) {
        galbedexGimbalControlCore.receiveData(data)
        topCameraCore.receiveData(String(data))
    }

    /**
     * 设置遥控器按键绑定的速度,即速度挡位的最小速度
     */
    fun setRCButtonControlMinSpeed(speed: Float) {
        // Affects only speeds produced by button input; direct controlYaw and controlPitch calls
        // are not changed.
        gimbalButtonHandler.setMinSpeed(speed)
    }

    /**
     * 设置遥控器按键速度描述
     */
    fun setRCButtonControlSpeedMode(mode: GimbalMoveMode, gear: Float) {
        gimbalButtonHandler.setSpeedMode(mode, gear)
    }

    /**
     * 设置遥控器按键速度比例因子
     */
    fun setRCButtonControlSpeedScale(scale: Float) {
        // Stored on the button handler only, like the two settings above.
        gimbalButtonHandler.speedScale = scale
    }

    /**
     * The null default lets the button handler and other callers skip a result callback.
     */
    fun takePicture(callBack: CompletionCallback? = null) {
        topCameraCore.takePicture(callBack)
    }

    fun startRecordVideo(callBack: CompletionCallback? = null) {
        topCameraCore.startRecordVideo(callBack)
    }

    fun stopRecordVideo(callBack: CompletionCallback? = null) {
        topCameraCore.stopRecordVideo(callBack)
    }

    fun akey(key: AKey) {
        galbedexGimbalControlCore.akey(key)
    }

    /**
     * The speed is passed to the gimbal core unchanged; min speed, mode and scale apply only on
     * the button path.
     */
    fun controlYaw(speed: Float) {
        galbedexGimbalControlCore.controlYaw(speed)
    }

    fun controlPitch(speed: Float) {
        galbedexGimbalControlCore.controlPitch(speed)
    }

    /**
     * Absolute angle targets, unlike the speed-based controlYaw and controlPitch above; all three
     * goto methods take no callback.
     */
    fun gotoYaw(angle: Float) {
        galbedexGimbalControlCore.gotoYaw(angle)
    }

    fun gotoPitch(angle: Float) {
        galbedexGimbalControlCore.gotoPitch(angle)
    }

    fun gotoRoll(angle: Float) {
        galbedexGimbalControlCore.gotoRoll(angle)
    }

    fun setVideoConfig(config: VideoConfig, callBack: CompletionCallback?) {
        topCameraCore.setVideoConfig(config, callBack)
    }

    fun getVideoConfig(callBack: CompletionCallbackWith<VideoConfig>) {
        topCameraCore.getVideoConfig(callBack)
    }

    fun setVideoEffectConfig(config: VideoEffectConfig, callBack: CompletionCallback?) {
        topCameraCore.setVideoEffectConfig(config,callBack)
    }

    fun getVideoEffectConfig(callBack: CompletionCallbackWith<VideoEffectConfig>) {
        topCameraCore.getVideoEffectConfig(callBack)
    }

    fun getCameraVersion(callBack: CompletionCallbackWith<String>) {
        topCameraCore.getCameraVersion(callBack)
    }

    /**
     * Also used by the record toggle button to pick between start and stop.
     */
    fun getRecordVideoState(callBack: CompletionCallbackWith<Boolean>) {
        topCameraCore.getRecordVideoState(callBack)
    }

    fun setTime(time: Long, callBack: CompletionCallback?) {
        topCameraCore.setTime(time, callBack)
    }

    /**
     * Answered by the gimbal core, not the camera core, like getGimbalVersion below.
     */
    fun getModel(callBack: CompletionCallbackWith<String>) {
        galbedexGimbalControlCore.getModel(callBack)
    }

    fun setGimbalAssemblyMode(mode: GimbalAssemblyMode) {
        galbedexGimbalControlCore.setGimbalAssemblyMode(mode)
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

    fun getGimbalVersion(callBack: CompletionCallbackWith<String>) {
        galbedexGimbalControlCore.getVersion(callBack)
    }

    /**
     * Writes the bytes straight to the link, bypassing both cores and their command encoding.
     */
    fun sendData(data: ByteArray) {
        writeData(data)
    }

    override fun onHandleButton(
        action: ButtonAction,
        oldValue: Int,
        newValue: Int,
        buttonValues: IntArray,
        callback: CompletionCallback
    ) {
        // Order: base handling first, then gimbal, then camera. All three receive the same action
        // and callback, so a button bound in more than one handler triggers each of them.
        super.onHandleButton(action, oldValue, newValue, buttonValues, callback)
        gimbalButtonHandler.onHandleButton(action, oldValue, newValue, buttonValues, callback)
        cameraButtonHandler.onHandleButton(action, oldValue, newValue, buttonValues, callback)
    }
}
