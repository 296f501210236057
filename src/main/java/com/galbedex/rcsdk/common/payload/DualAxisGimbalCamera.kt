/*
 * Controls a two-axis gimbal camera by formatting AT text commands and writing them as bytes
 * through sendCMDData; bytes read from the device are ignored. Button events pass through the base
 * class, then a gimbal handler for pitch and preset angles, then a camera handler for snapshots
 * and recording. Recording state and the last exposure mode and time are kept only locally, and
 * every resolution change re-sends that exposure pair.
 */
package com.galbedex.rcsdk.common.payload

import com.galbedex.rcsdk.common.PayloadIndexType
import com.galbedex.rcsdk.common.button.ButtonAction
import com.galbedex.rcsdk.common.button.CameraButtonHandler
import com.galbedex.rcsdk.common.button.GimbalButtonHandler
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.pipeline.Pipeline

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * @Description 双轴相机载荷
 */
class DualAxisGimbalCamera(
    payloadIndexType: PayloadIndexType,
    pipeline: Pipeline,
    connectId: String
) :
    BasePayload(payloadIndexType, pipeline, connectId) {
    /**
     * Yaw events do nothing; pitch speed is reduced to a direction, with zero counted as up, and
     * the presets call akey.
     */
    private val gimbalButtonHandler = object : GimbalButtonHandler() {
        override fun onControlYaw(speed: Float) {
        }

        override fun onControlPitch(speed: Float) {
            controlPitch(speed >= 0f)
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

    private val cameraButtonHandler = object : CameraButtonHandler() {
        override fun onTakePicture(callBack: CompletionCallback?) {
            snapshot()
        }

        override fun onStartRecordVideo(callBack: CompletionCallback?) {
            toggleReCord(true)
        }

        override fun onStopRecordVideo(callBack: CompletionCallback?) {
            toggleReCord(false)
        }

        override fun onRecordVideo(callBack: CompletionCallback?) {
            toggleReCord()
        }
    }
    /**
     * Cached by setExposureTime so setResolution can resend the same exposure; 8192 with mode 0 is
     * used until that is called.
     */
    private var lastExposureTime = 8192

    private var lastExposureMode = 0 // 0自动 1手动


    override val payloadType: PayloadType
        get() = PayloadType.DUAL_AXIS_GIMBAL_CAMERA

    override fun onReadData(data: ByteArray) {
    }


    private var isReCord = false
    /**
     * Flips the locally tracked state and returns the new value: from false it sends -p0 and
     * returns true, from true it sends -p1 and returns false.
     */
    fun toggleReCord(): Boolean {
        if (isReCord) {
            atAzP(1)
            isReCord = false
        } else {
            atAzP(0)
            isReCord = true
        }
        return isReCord
    }

    /**
     * Sets the state without checking it, so true always sends -p0 and false always sends -p1,
     * even when already in that state.
     */
    fun toggleReCord(reCord: Boolean) {
        if (!reCord) {
            atAzP(1)
            isReCord = false
        } else {
            atAzP(0)
            isReCord = true
        }
    }

    fun getReCord(): Boolean {
        return isReCord
    }

    fun snapshot() {
        atAzP(2)
    }

    /**
     * Shared by recording and snapshot, where callers use -p0 to start, -p1 to stop and -p2 for a
     * picture; Locale.ENGLISH keeps the digits ASCII.
     */
    fun atAzP(mode: Int) {
        val s = String.format(Locale.ENGLISH, "AT+AZ -p%d\r\n", mode)
        sendCMDData(s)
    }

    fun setTime(timestamp_ms: Long) {
        // Formats in the JVM's default time zone with a space between date and time, so the
        // command carries local wall-clock time.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val s = String.format(
            Locale.ENGLISH,
            "AT+DATE -s%s\r\n",
            simpleDateFormat.format(timestamp_ms)
        )
        sendCMDData(s)
    }

    fun calibrateTripod() {
        val s = "AT+ANGLE -C1\r\n"
        sendCMDData(s)
    }

    fun controlPitch(isUp: Boolean) {
        val s = if (isUp) {
            "AT+ANGLE -X1\r\n"
        } else {
            "AT+ANGLE -X0\r\n"
        }
        sendCMDData(s)
    }

    fun flip(flip: Boolean) {
        val s = if (flip) {
            "AT+VIDEO -x1 -y1\n"
        } else {
            "AT+VIDEO -x0 -y0\n"
        }
        sendCMDData(s)
    }

    /**
     * TOP, MID and DOWN map to -P180, -P90 and -P0; for null the command stays empty and an empty
     * byte array is still written.
     */
    fun akey(action: AKey?) {
        var cmd = ""
        when (action) {
            AKey.TOP -> cmd = "AT+ANGLE -P180\r\n"
            AKey.MID -> cmd = "AT+ANGLE -P90\r\n"
            AKey.DOWN -> cmd = "AT+ANGLE -P0\r\n"
            else -> {}
        }
        sendCMDData(cmd)
    }

    fun setResolution(sizes: ThreeBodyCameraSizes?) {
        var resolution = ""
        when (sizes) {
            ThreeBodyCameraSizes.Size_320x240 -> resolution = "AT+VIDEO -m0 -p1 -f15 -b300 -e1 -g8\r\n"
            ThreeBodyCameraSizes.Size_640x480 -> resolution = "AT+VIDEO -m0 -p2 -f15 -b600 -e1 -g8\n"
            ThreeBodyCameraSizes.Size_640x480_900k -> resolution = "AT+VIDEO -m0 -p2 -f15 -b900 -e1 -g8\n"
            ThreeBodyCameraSizes.Size_1280x720_1500k -> resolution = "AT+VIDEO -m0 -p2 -f15 -b1200 -e1 -g8\n"
            else -> {}
        }

        // Exposure lines follow the video line; with null or an unlisted size only they are sent.
        // After setExposureTime(500, false) this gives -o1, -a1 and -e500.
        var s = String.format(
            Locale.US,
            "AT+AE -o%d -i1 -h1 -r0\r\nAT+AEM -a%d -b0 -c0 -d0 -e%d -f1024 -g1024 -h1024\r\n",
            lastExposureMode,
            lastExposureMode,
            lastExposureTime
        )
        sendCMDData(resolution + s);
    }

    /**
     * Sends first and then caches, so a later setResolution repeats this mode and time; auto maps
     * to 0 and manual to 1, matching the flag comment above.
     */
    fun setExposureTime(time: Int, auto: Boolean) {
        val mode = if (auto) 0 else 1
        val s = String.format(
            Locale.US,
            "AT+AE -o%d -i1 -h1 -r0\r\nAT+AEM -a%d -b0 -c0 -d0 -e%d -f1024 -g1024 -h1024\r\n",
            mode,
            mode,
            time
        )
        sendCMDData(s)

        lastExposureTime = time
        lastExposureMode = mode
    }

    /**
     * Values go unchecked into -l, -c, -h and -s in that order.
     */
    fun setCSC(brightness: Int, contrast: Int, hue: Int, saturation: Int) {
        val s = String.format(
            Locale.US,
            "AT+CSC -l%d -c%d -h%d -s%d\r\n",
            brightness,
            contrast,
            hue,
            saturation
        )
        sendCMDData(s)
    }

    fun switchCamera() {
        sendCMDData("AT+SWITCH -e1\r\n")
    }

    fun switch2FrontCamera() {
        sendCMDData("AT+SWITCH -d0\r\n")
    }

    fun switch2AttachedCamera() {
        sendCMDData("AT+SWITCH -d1\r\n")
    }

    private fun sendCMDData(cmd: String) {
        writeData(cmd.toByteArray())
    }

    override fun onHandleButton(
        action: ButtonAction,
        oldValue: Int,
        newValue: Int,
        buttonValues: IntArray,
        callback: CompletionCallback
    ) {
        // Each event reaches the base class, then the gimbal handler, then the camera handler.
        super.onHandleButton(action, oldValue, newValue, buttonValues, callback)
        gimbalButtonHandler.onHandleButton(action, oldValue, newValue, buttonValues, callback)
        cameraButtonHandler.onHandleButton(action, oldValue, newValue, buttonValues, callback)
    }

}
