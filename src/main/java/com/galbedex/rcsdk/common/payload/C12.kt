/*
 * Drives a C12 payload over one connection by wrapping two command cores that share it, one for
 * gimbal motion and one for the camera. Both cores build text commands, which C12 encodes to bytes
 * and passes to BasePayload's writeData, and every inbound packet from onReadData goes to both
 * cores: the gimbal core gets raw bytes and the camera core gets a decoded string. The public
 * methods forward to one core or the other, so each feature lives in a core and not here.
 * Remote-controller buttons reach the same cores through two handlers that onHandleButton feeds in
 * a fixed order.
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

class C12 internal constructor(
    payloadIndexType: PayloadIndexType,
    pipeline: Pipeline,
    connectId: String,
) : BasePayload(payloadIndexType, pipeline, connectId) {
    /**
     * Turns RC button input into gimbal moves by calling back into this class's controlYaw,
     * controlPitch and akey. Its min speed, speed mode and scale are set only through the
     * setRCButtonControl methods, so they shape button-driven moves alone; direct calls to
     * controlYaw or gotoYaw go straight to the core and skip this handler.
     */
    private val gimbalButtonHandler = object : GimbalButtonHandler() {
        override fun onControlYaw(speed: Float) {
            controlYaw(speed)
        }

        override fun onControlPitch(speed: Float) {
            controlPitch(speed)
        }

        // The three one-key buttons map in order to AKey.TOP, AKey.MID and AKey.DOWN, the same
        // values a caller can pass to akey.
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
     * Camera button actions call the public camera methods of this class, so button presses and
     * API calls share topCameraCore and report through the same kind of callback.
     */
    private val cameraButtonHandler = object : CameraButtonHandler() {
        override fun onTakePicture(callBack: CompletionCallback?) = takePicture(callBack)
        override fun onStartRecordVideo(callBack: CompletionCallback?) = startRecordVideo(callBack)
        override fun onStopRecordVideo(callBack: CompletionCallback?) = stopRecordVideo(callBack)
        // The record button toggles. It first asks for the current recording state and only then
        // picks the command, so the choice follows the device's reply and not any local flag.
        override fun onRecordVideo(callBack: CompletionCallback?) = getRecordVideoState(object : CompletionCallbackWith<Boolean> {
            override fun onSuccess(result: Boolean?) {
                // A true reply stops recording, and a false or null reply starts it. For example,
                // a null result with no error still leads to startRecordVideo.
                if (result == true) {
                    stopRecordVideo(callBack)
                } else {
                    startRecordVideo(callBack)
                }
            }

            // If the state query fails, neither start nor stop is sent, and the query's exception
            // goes to the button's callback.
            override fun onFailure(e: SkyException?) {
                callBack?.onResult(e)
            }
        })
    }
    /**
     * Gimbal command core whose link state and output come from this payload, so it can send only
     * through this connection.
     */
    private val galbedexGimbalControlCore = object : GalbedexGimbalControlCore() {
        override fun isConnected(): Boolean = this@C12.isConnected()

        // Commands are built as strings and encoded with Kotlin's toByteArray, which uses UTF-8,
        // before the shared writeData call.
        override fun writeData(cmd: String) {
            this@C12.writeData(cmd.toByteArray())
        }
    }

    /**
     * Camera command core wired to the same connection as the gimbal core, so both write into one
     * byte stream.
     */
    private val topCameraCore = object : CameraControl() {
        override val isConnected: Boolean
            get() = this@C12.isConnected()

        override fun writeData(cmd: String) {
            this@C12.writeData(cmd.toByteArray())
        }
    }

    override val payloadType: PayloadType
        get() = PayloadType.C12

    /**
     * Each packet goes to both cores with no routing, so each core must skip replies meant for the
     * other. The camera core gets the bytes decoded as a UTF-8 string.
     */
    override fun onReadData(data: ByteArray) {
        galbedexGimbalControlCore.receiveData(data)
        topCameraCore.receiveData(String(data))
    }

    /**
     * Changes only the button handler. It has no effect on speeds passed directly to controlYaw,
     * controlPitch or controlYawPitch.
     */
    fun setRCButtonControlMinSpeed(speed: Float) {
        gimbalButtonHandler.setMinSpeed(speed)
    }

    /**
     * The mode and gear are stored in the button handler and used for later button-driven yaw and
     * pitch speeds.
     */
    fun setRCButtonControlSpeedMode(mode: GimbalMoveMode, gear: Float) {
        gimbalButtonHandler.setSpeedMode(mode, gear)
    }

    /**
     * Sets the handler's speedScale property directly. The value is not checked here, so a zero or
     * negative scale passes through unchanged.
     */
    fun setRCButtonControlSpeedScale(scale: Float) {
        gimbalButtonHandler.speedScale = scale
    }

    /**
     * Set the camera ip address
     *
     * @param ip -- Ip address
     * @param callBack
     */
    fun setIP(ip: String, callBack: CompletionCallback?) {
        topCameraCore.setIP(ip, callBack)
    }


    /**
     * Set the gateway
     *
     * @param gateway -- gateway ip address
     * @param callBack
     */
    fun setGateway(gateway: String, callBack: CompletionCallback?) {
        topCameraCore.setGateway(gateway, callBack)
    }


    /**
     * reboot dome-X
     *
     * @param callBack
     */
    fun reboot(callBack: CompletionCallback?) {
        topCameraCore.reboot(callBack)
    }


    /**
     * get camera version
     *
     * @param callBack
     */
    fun getCameraVersion(callBack: CompletionCallbackWith<String>) {
        topCameraCore.getCameraVersion(callBack)
    }


    /**
     * set Zoom ratios
     *
     * @param value zoom intensity value
     * @param callBack
     */
    fun setZoomRatios(value: Int, callBack: CompletionCallback?) {
        topCameraCore.setZoomRatios(value, callBack)
    }

    /**
     * get Zoom ratios
     *
     * @param callBack
     */
    fun getZoomRatios(callBack: CompletionCallbackWith<Int>) {
        // The zoom value comes back through the callback's onSuccess once the camera core has a
        // reply.
        topCameraCore.getZoomRatios(callBack);
    }

    /**
     * add Zoom Ratios
     *
     * @param callBack
     */
    fun addZoomRatios(callBack: CompletionCallback?) {
        // Steps the zoom relative to its current value, unlike setZoomRatios, which sends an
        // absolute value.
        topCameraCore.addZoomRatios(callBack);
    }

    /**
     * Subtract Zoom Ratios
     *
     * @param callBack
     */
    fun subtractZoomRatios(callBack: CompletionCallback?) {
        topCameraCore.subtractZoomRatios(callBack);
    }

    /**
     * set Thermal Palette
     *
     * @param palette
     * @param callBack
     */
    fun setThermalPalette(
        palette: ThermalPalette,
        callBack: CompletionCallback?
    ) {
        topCameraCore.setThermalPalette(palette, callBack)
    }

    fun getThermalPalette(callBack: CompletionCallbackWith<ThermalPalette>) {
        topCameraCore.getThermalPalette(callBack)
    }

    fun takePicture(callBack: CompletionCallback?) {
        topCameraCore.takePicture(callBack)
    }

    fun startRecordVideo(callBack: CompletionCallback?) {
        topCameraCore.startRecordVideo(callBack)
    }

    fun stopRecordVideo(callBack: CompletionCallback?) {
        topCameraCore.stopRecordVideo(callBack)
    }

    fun getRecordVideoState(callBack: CompletionCallbackWith<Boolean>) {
        topCameraCore.getRecordVideoState(callBack)
    }

    fun setTime(time: Long, callBack: CompletionCallback?) {
        topCameraCore.setTime(time, callBack)
    }

    fun setResolution(resolution: Resolution, callBack: CompletionCallback?) {
        topCameraCore.setResolution(resolution, callBack)
    }

    fun getResolution(callBack: CompletionCallbackWith<Resolution>) {
        topCameraCore.getResolution(callBack)
    }

    fun setVideoConfig(config: VideoConfig, callBack: CompletionCallback?) {
        topCameraCore.setVideoConfig(config, callBack)
    }

    fun getVideoConfig(callBack: CompletionCallbackWith<VideoConfig>) {
        topCameraCore.getVideoConfig(callBack)
    }

    /**
     * Set the video effect configuration for the DomeX series.
     *
     * @param config  The video effect configuration.
     * @param callBack The callback to be executed after the operation is completed.
     */
    fun setVideoEffectConfig(config: VideoEffectConfig, callBack: CompletionCallback?) {
        topCameraCore.setVideoEffectConfig(config, callBack)
    }

    /**
     * Retrieves the video effect configuration for the DomeX series.
     *
     * @param callBack Callback to receive the video effect configuration asynchronously.
     */
    fun getVideoEffectConfig(callBack: CompletionCallbackWith<VideoEffectConfig>) {
        topCameraCore.getVideoEffectConfig(callBack)
    }

    /**
     * get SDcard Capacity
     *
     * @param callBack
     */
    fun getSDCardCapacity(callBack: CompletionCallbackWith<SDCardCapacity>) {
        topCameraCore.getSDCardCapacity(callBack)
    }

    fun reset(callBack: CompletionCallback?) {
        topCameraCore.reset(callBack)
    }

    /**
     * Sends a one-key preset right away. Like the other gimbal moves below, it takes no callback,
     * so the caller gets no confirmation or error.
     */
    fun akey(key: AKey) {
        galbedexGimbalControlCore.akey(key)
    }

    fun controlYaw(speed: Float) {
        galbedexGimbalControlCore.controlYaw(speed)
    }

    fun controlPitch(speed: Float) {
        galbedexGimbalControlCore.controlPitch(speed)
    }

    /**
     * Sends both axis speeds in one call through the core, instead of making two separate calls to
     * controlYaw and controlPitch.
     */
    fun controlYawPitch(yawSpeed: Float, pitchSpeed: Float) {
        galbedexGimbalControlCore.controlYawPitch(yawSpeed, pitchSpeed)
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

    /**
     * Absolute-angle form of the two-axis move. The angles are passed through without range checks
     * here.
     */
    fun gotoYawPitch(yawAngle: Float, pitchAngle: Float) {
        galbedexGimbalControlCore.gotoYawPitch(yawAngle, pitchAngle)
    }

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
     * Only toggles whether the gimbal pushes attitude data. Any pushed data arrives through
     * onReadData and goes to the gimbal core.
     */
    fun setPushAttitudeEnable(enable: Boolean) {
        galbedexGimbalControlCore.setPushAttitudeEnable(enable)
    }

    /**
     * Corrects the pot-lid effect by sending an extended camera configuration
     * with only the third flag enabled.
     */
    fun setCorrectionOfPotLidEffect(callBack: CompletionCallback?) {
        // The led and osd flags are sent as false explicitly. Calling this
        // therefore also turns those two settings off on the camera.
        val config = ExtConfig(false, osd = false, calibrationThermal = true)
        topCameraCore.setExtConfig(config, callBack)
    }

    /**
     * The base class, the gimbal handler and then the camera handler each see every button event
     * with the same callback. Each handler decides for itself whether the action applies to it.
     */
    override fun onHandleButton(action: ButtonAction, oldValue: Int, newValue: Int, buttonValues: IntArray, callback: CompletionCallback) {
        super.onHandleButton(action, oldValue, newValue, buttonValues, callback)
        gimbalButtonHandler.onHandleButton(action, oldValue, newValue, buttonValues, callback)
        cameraButtonHandler.onHandleButton(action, oldValue, newValue, buttonValues, callback)
    }
}
