/*
 * Links a camera payload on the shared pipeline to a CameraController. Incoming bytes are decoded
 * to a String and passed to the controller, and the controller's string commands are encoded to
 * bytes and written back through this payload. The public methods convert between the
 * payload-level T31 config types and the controller's core types, then hand the caller's callback
 * through unchanged. A local recording flag is set from successful start and stop results so a
 * single button can toggle recording. Button events go to the base payload first and then to the
 * camera button handler.
 */
package com.galbedex.rcsdk.common.payload

import com.galbedex.rcsdk.aicamera.CameraController
import com.galbedex.rcsdk.aicamera.EncodingFormat
import com.galbedex.rcsdk.aicamera.T31CoreNetConfig
import com.galbedex.rcsdk.aicamera.Resolution2
import com.galbedex.rcsdk.aicamera.T31CoreVideoConfig
import com.galbedex.rcsdk.common.PayloadIndexType
import com.galbedex.rcsdk.common.button.ButtonAction
import com.galbedex.rcsdk.common.button.CameraButtonHandler
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.ErrorException
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.pipeline.Pipeline
import com.galbedex.rcsdk.log.Logger

@Deprecated("使用C10Pro代替")
class C10ProCamera(
    payloadIndexType: PayloadIndexType,
    pipeline: Pipeline,
    connectId: String
) : BasePayload(payloadIndexType, pipeline, connectId) {

    override val payloadType: PayloadType
        get() = PayloadType.C10PRO_CAMERA

    override fun onReadData(data: ByteArray) {
        // The bytes are decoded with the platform default charset, the same one writeData's
        // toByteArray uses to encode outgoing commands.
        t31CameraCore.receiveData(String(data))
    }

    /**
     * Only printLog reads this flag.
     */
    var isDebug = false
    private fun printLog(log: String) {
        if (isDebug) {
            Logger.getDefault().debug(log)
        }
    }


    /**
     * The controller has no transport of its own, so its connection check and its writes are
     * delegated back to this payload.
     */
    private val t31CameraCore = object : CameraController() {
        override fun isConnected(): Boolean {
            return this@C10ProCamera.isConnected()
        }

        override fun writeData(cmd: String) {
            this@C10ProCamera.writeData(cmd.toByteArray())
        }
    }

    fun setVideoConfig(t31VideoConfig: T31VideoConfig, callback: CompletionCallback?) {
        // Each when is exhaustive and maps constants by matching name, so a new constant in either
        // enum stops compilation until it is mapped here and in getVideoConfig.
        val resolution = when (t31VideoConfig.resolution) {
            T31Resolution.UNKNOWN -> Resolution2.UNKNOWN
            T31Resolution.VIDEO_320x180 -> Resolution2.VIDEO_320x180
            T31Resolution.VIDEO_640x360 -> Resolution2.VIDEO_640x360
            T31Resolution.VIDEO_1280x720 -> Resolution2.VIDEO_1280x720
        }

        val encodingFormat = when (t31VideoConfig.encodingFormat) {
            T31EncodingFormat.UNKNOWN -> EncodingFormat.UNKNOWN
            T31EncodingFormat.H264 -> EncodingFormat.H264
            T31EncodingFormat.H265 -> EncodingFormat.H265
        }
        // Arguments are positional and must stay in the core constructor's order: resolution,
        // format, frame rate, bitrate, GOP, flip.
        val videoConfig = T31CoreVideoConfig(
            resolution,
            encodingFormat,
            t31VideoConfig.frameRate,
            t31VideoConfig.bitrate,
            t31VideoConfig.gop,
            t31VideoConfig.flip
        )
        t31CameraCore.setVideoConfig(videoConfig, callback)
    }

    fun getVideoConfig(callback: CompletionCallbackWith<T31VideoConfig>) {
        t31CameraCore.getVideoConfig(object : CompletionCallbackWith<T31CoreVideoConfig> {
            override fun onSuccess(result: T31CoreVideoConfig?) {
                // A success with no result is reported as a failure carrying a bare
                // ErrorException, so the caller's onSuccess only ever gets a non-null config.
                if (result == null) {
                    callback.onFailure(ErrorException())
                    return
                }
                val resolution = when (result.resolution) {
                    Resolution2.UNKNOWN -> T31Resolution.UNKNOWN
                    Resolution2.VIDEO_320x180 -> T31Resolution.VIDEO_320x180
                    Resolution2.VIDEO_640x360 -> T31Resolution.VIDEO_640x360
                    Resolution2.VIDEO_1280x720 -> T31Resolution.VIDEO_1280x720
                }

                val encodingFormat = when (result.encodingFormat) {
                    EncodingFormat.UNKNOWN -> T31EncodingFormat.UNKNOWN
                    EncodingFormat.H264 -> T31EncodingFormat.H264
                    EncodingFormat.H265 -> T31EncodingFormat.H265
                }
                val videoConfig = T31VideoConfig(
                    resolution,
                    encodingFormat,
                    result.frameRate,
                    result.bitrate,
                    result.gop,
                    result.flip
                )
                callback.onSuccess(videoConfig)
            }

            // Errors pass through unchanged, including a null exception.
            override fun onFailure(e: SkyException?) {
                callback.onFailure(e)
            }

        })
    }

    fun setNetConfig(t31NetConfig: T31NetConfig, callback: CompletionCallback?) {
        // Only the IP and gateway are copied into the core config.
        val netConfig = T31CoreNetConfig(t31NetConfig.ip, t31NetConfig.gateway)
        t31CameraCore.setNetConfig(netConfig, callback)
    }

    fun restart(callback: CompletionCallback?) {
        t31CameraCore.restart(callback)
    }

    fun setLED(isOpen:Boolean,callback: CompletionCallback?){
        t31CameraCore.setLED(isOpen,callback)
    }

    fun getLED(callback: CompletionCallbackWith<Boolean>){
        t31CameraCore.getLED(callback)
    }

    fun takePicture(callback: CompletionCallback?) {
        t31CameraCore.takePicture(callback)
    }

    /**
     * Starts false and changes only on a successful start or stop made through this object. A
     * failed call leaves it as it was, and it is not synchronized.
     */
    private var isStartRecord = false
    fun startRecordVideo(callback: CompletionCallback?) {
        t31CameraCore.startRecordVideo {
            // A null result means success. For example, a successful start sets the flag to true,
            // so the next record-button press calls stopRecordVideo.
            if (it == null)
                isStartRecord = true
            callback?.onResult(it)
        }
    }

    fun stopRecordVideo(callback: CompletionCallback?) {
        t31CameraCore.stopRecordVideo {
            if (it == null)
                isStartRecord = false
            callback?.onResult(it)
        }
    }

    fun setTime(time:Long,callback: CompletionCallback?){
        t31CameraCore.setTime(time,callback)
    }

    fun getVersion(callback: CompletionCallbackWith<String>){
        t31CameraCore.getVersion(callback)
    }

    /// 按键处理
    override fun onHandleButton(
        action: ButtonAction,
        oldValue: Int,
        newValue: Int,
        buttonValues: IntArray,
        callback:CompletionCallback
    ) {
        // The base payload handles the button first, and then the camera handler gets the same
        // arguments and callback.
        super.onHandleButton(action, oldValue, newValue, buttonValues,callback)
        cameraButtonHandler.onHandleButton(action, oldValue, newValue, buttonValues,callback)
    }

    /**
     * The handler's hooks call this class's public methods, so button-driven recording updates
     * isStartRecord exactly as direct calls do.
     */
    private val cameraButtonHandler = object : CameraButtonHandler(){
        override fun onTakePicture(callBack: CompletionCallback?) {
            this@C10ProCamera.takePicture(callBack)
        }

        override fun onStartRecordVideo(callBack: CompletionCallback?) {
            this@C10ProCamera.startRecordVideo(callBack)
        }

        override fun onStopRecordVideo(callBack: CompletionCallback?) {
            this@C10ProCamera.stopRecordVideo(callBack)
        }

        override fun onRecordVideo(callBack: CompletionCallback?) {
            // Toggles between stop and start based on the last successful result. If recording was
            // started some other way, the first press sends start.
            if (isStartRecord){
                this@C10ProCamera.stopRecordVideo(callBack)
            }else{
                this@C10ProCamera.startRecordVideo(callBack)
            }
        }
    }

}
