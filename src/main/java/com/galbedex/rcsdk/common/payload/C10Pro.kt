/*
 * C10Pro drives a payload that combines a gimbal controller and a top camera, and both of them
 * talk over this payload's single connection. Every incoming packet is handed to both the gimbal
 * core and the camera core, each as raw bytes or as text. Outgoing text commands from either core
 * are encoded to bytes and written back through the payload. Remote-controller button events pass
 * first to the base class and then to the gimbal, camera and LED handlers. LED and OSD changes
 * read the current extended config before writing a new one, so the value that is not being
 * changed is kept.
 */
package com.galbedex.rcsdk.common.payload

import com.galbedex.rcsdk.aicamera.CameraControl
import com.galbedex.rcsdk.common.GimbalMoveMode
import com.galbedex.rcsdk.common.PayloadIndexType
import com.galbedex.rcsdk.common.button.ButtonAction
import com.galbedex.rcsdk.common.button.CameraButtonHandler
import com.galbedex.rcsdk.common.button.GimbalButtonHandler
import com.galbedex.rcsdk.common.button.LEDButtonHandler
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.pipeline.Pipeline
import com.galbedex.rcsdk.internal.payload.GalbedexGimbalControlCore

/**
 * The payload index, pipeline and connection id are passed unchanged to BasePayload, which owns
 * the connection used by isConnected and writeData below.
 */
class C10Pro(
    payloadIndexType: PayloadIndexType,
    pipeline: Pipeline,
    connectId: String
) : BasePayload(payloadIndexType, pipeline, connectId) {

    override val payloadType: PayloadType
        get() = PayloadType.C10PRO

    /**
     * No routing is done here, so each core must ignore packets that are not meant for it.
     */
    override fun onReadData(data: ByteArray) {
        galbedexGimbalControlCore.receiveData(data)
        // The camera core works with text, so the same bytes are decoded as a UTF-8 string;
        // Kotlin's String(ByteArray) uses UTF-8 by default.
        topCameraCore.receiveData(String(data))
    }

    /**
     * Maps gimbal button events to this payload's public gimbal methods, so button control and API
     * calls send the same commands.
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
     * Button-triggered photo and recording commands reuse the public camera methods and pass the
     * handler's callback through.
     */
    private val cameraButtonHandler = object : CameraButtonHandler() {
        override fun onTakePicture(callBack: CompletionCallback?) {
            takePicture(callBack)
        }

        override fun onStartRecordVideo(callBack: CompletionCallback?) {
            startRecordVideo(callBack)
        }

        override fun onStopRecordVideo(callBack: CompletionCallback?) {
            stopRecordVideo(callBack)
        }

        override fun onRecordVideo(callBack: CompletionCallback?) {
            // Toggles recording based on the current recording state
            getRecordVideoState(object : CompletionCallbackWith<Boolean> {
                override fun onSuccess(t: Boolean?) {
                    // A null state is treated as not recording, so it starts a recording rather
                    // than stopping one.
                    if (t == true) {
                        stopRecordVideo(callBack)
                    } else {
                        startRecordVideo(callBack)
                    }
                }

                override fun onFailure(e: SkyException?) {
                    // When the state query fails, neither start nor stop is sent, and the query
                    // error is reported to the button callback.
                    callBack?.onResult(e)
                }
            })
        }
    }

    /**
     * LED button actions pass a null callback, so any result or error from setLed is dropped.
     */
    private val ledButtonHandler = object : LEDButtonHandler() {
        override fun onLedOn() {
            setLed(true, null)
        }

        override fun onLedOff() {
            setLed(false, null)
        }

        override fun onLedOnOrOff() {
            getLed(object : CompletionCallbackWith<Boolean> {
                override fun onSuccess(t: Boolean?) {
                    // If the read returns no value, the LED is left unchanged rather than guessed.
                    t?.let {
                        setLed(!t, null)
                    }
                }

                override fun onFailure(e: SkyException?) {

                }
            })
        }
    }

    /**
     * All three handlers receive every event after the base class has handled it. Each handler
     * decides from the action and the old and new values whether the event applies to it.
     */
    override fun onHandleButton(
        action: ButtonAction,
        oldValue: Int,
        newValue: Int,
        buttonValues: IntArray,
        callback: CompletionCallback
    ) {
        super.onHandleButton(action, oldValue, newValue, buttonValues, callback)
        gimbalButtonHandler.onHandleButton(action, oldValue, newValue, buttonValues, callback)
        cameraButtonHandler.onHandleButton(action, oldValue, newValue, buttonValues, callback)
        ledButtonHandler.onHandleButton(action, oldValue, newValue, buttonValues, callback)
    }

    /**
     * This setter and the two after it only adjust how the gimbal handler turns button input into
     * speeds. They do not affect direct calls to controlYaw or controlPitch.
     */
    fun setRCButtonControlMinSpeed(speed: Float) {
        gimbalButtonHandler.setMinSpeed(speed)
    }

    fun setRCButtonControlSpeedMode(mode: GimbalMoveMode, gear: Float) {
        gimbalButtonHandler.setSpeedMode(mode, gear)
    }

    fun setRCButtonControlSpeedScale(scale: Float) {
        gimbalButtonHandler.speedScale = scale
    }

    /**
     * This wraps the camera protocol so that it uses this payload's connection state and write
     * path.
     */
    private val topCameraCore = object : CameraControl() {
        override val isConnected: Boolean
            get() = this@C10Pro.isConnected()

        override fun writeData(cmd: String) {
            // The text command is encoded as UTF-8 bytes and sent to the ByteArray writeData, the
            // same path the gimbal core uses.
            writeData(cmd.toByteArray())
        }
    }

    fun setIP(ip: String, callBack: CompletionCallback?) {
        topCameraCore.setIP(ip, callBack)
    }

    fun setGateway(gateway: String, callBack: CompletionCallback?) {
        topCameraCore.setGateway(gateway, callBack)
    }

    fun getCameraVersion(callBack: CompletionCallbackWith<String>) {
        topCameraCore.getCameraVersion(callBack)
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

    fun setVideoEffectConfig(config: VideoEffectConfig, callBack: CompletionCallback?) {
        topCameraCore.setVideoEffectConfig(config, callBack)
    }

    fun getVideoEffectConfig(callBack: CompletionCallbackWith<VideoEffectConfig>) {
        topCameraCore.getVideoEffectConfig(callBack)
    }

    /**
     * LED, OSD and calibrationThermal share one ExtConfig, so setLed is a read followed by a
     * write, which makes two round trips. A failed read means no write is sent.
     */
    fun setLed(onOrOff: Boolean, callBack: CompletionCallback?) {
        // Reads the current config first so the OSD setting is kept
        topCameraCore.getExtConfig(object : CompletionCallbackWith<ExtConfig> {
            override fun onSuccess(t: ExtConfig?) {
                // calibrationThermal is written as false on every call. The value just read is not carried
                // over, only osd is.
                topCameraCore.setExtConfig(
                    ExtConfig(
                        led = onOrOff,
                        osd = t!!.osd,
                        calibrationThermal = false
                    ), callBack
                )
            }

            override fun onFailure(e: SkyException?) {
                callBack?.onResult(e)
            }

        })
    }

    /**
     * A successful read with a null config is reported as off (false), not as a failure.
     */
    fun getLed(callBack: CompletionCallbackWith<Boolean>) {
        topCameraCore.getExtConfig(object : CompletionCallbackWith<ExtConfig> {
            override fun onSuccess(t: ExtConfig?) {
                callBack.onSuccess(t?.led ?: false)
            }

            override fun onFailure(e: SkyException?) {
                callBack.onFailure(e)
            }
        })
    }

    /**
     * Works the same way as setLed but flips osd. Calling setLed and setOSD at the same moment can
     * let one write overwrite the other's change, because each copies the value it read earlier.
     */
    fun setOSD(enabled: Boolean, callBack: CompletionCallback?) {
        // Reads the current config first so the LED setting is kept
        topCameraCore.getExtConfig(object : CompletionCallbackWith<ExtConfig> {
            override fun onSuccess(t: ExtConfig?) {
                // As in setLed, calibrationThermal is always written as false and only led is copied from
                // the read.
                topCameraCore.setExtConfig(
                    ExtConfig(
                        led = t!!.led,
                        osd = enabled,
                        calibrationThermal = false
                    ), callBack
                )
            }

            override fun onFailure(e: SkyException?) {
                callBack?.onResult(e)
            }

        })
    }

    /**
     * As in getLed, a null config is reported as false.
     */
    fun getOSD(callBack: CompletionCallbackWith<Boolean>) {
        topCameraCore.getExtConfig(object : CompletionCallbackWith<ExtConfig> {
            override fun onSuccess(t: ExtConfig?) {
                callBack.onSuccess(t?.osd ?: false)
            }

            override fun onFailure(e: SkyException?) {
                callBack.onFailure(e)
            }

        })
    }

    /**
     * The gimbal protocol core uses the same connection state and write path as the camera core
     * above.
     */
    private val galbedexGimbalControlCore = object : GalbedexGimbalControlCore() {
        override fun isConnected(): Boolean {
            return this@C10Pro.isConnected()
        }

        override fun writeData(cmd: String) {
            // The text command is encoded as UTF-8 bytes here, just as in the camera core.
            writeData(cmd.toByteArray())
        }
    }

    /**
     * This and the gimbal methods below forward straight to the gimbal core. Only getModel and
     * getGimbalVersion take a callback, so the motion and mode calls report no result.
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
     * The gotoYaw, gotoPitch and gotoRoll methods pass the angle through unchanged, with no range
     * check in this class.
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

    /**
     * This is named getGimbalVersion so it is not confused with getCameraVersion, which asks the
     * camera core.
     */
    fun getGimbalVersion(callBack: CompletionCallbackWith<String>) {
        galbedexGimbalControlCore.getVersion(callBack)
    }
}
