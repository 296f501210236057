/*
 * Drives a camera payload by sending AT text commands, each ending in a newline, through the
 * inherited writeData, with sendCMDData encoding them as UTF-8. The recording, snapshot, date,
 * flip, resolution, exposure, colour, LED and camera-switch methods each build one command string.
 * No reply is parsed, so the recording, LED and exposure fields only mirror what was last sent.
 * Exposure settings are cached so that setResolution resends them with every resolution change.
 * Button events go first to the base class and then to a camera handler and an LED handler, which
 * call back into these same methods.
 */
package com.galbedex.rcsdk.common.payload

import com.galbedex.rcsdk.common.PayloadIndexType
import com.galbedex.rcsdk.common.button.ButtonAction
import com.galbedex.rcsdk.common.button.CameraButtonHandler
import com.galbedex.rcsdk.common.button.LEDButtonHandler
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.pipeline.Pipeline

import java.text.SimpleDateFormat
import java.util.Locale

//三体相机
class ThreeBodyCamera(payloadIndexType: PayloadIndexType, pipeline: Pipeline, connectId: String) :
    BasePayload(payloadIndexType, pipeline, connectId) {
    override val payloadType: PayloadType
        get() = PayloadType.THREE_BODY_CAMERA

    /**
     * Exposure value that setResolution replays until setExposureTime replaces it; it starts at
     * 8192 with mode 0, the mode setExposureTime uses for auto.
     */
    private var lastExposureTime = 8192
    private var lastExposureMode = 0
    private var LEDOn = false
    private var isReCord = false

    private fun sendCMDData(cmd: String) {
        writeData(cmd.toByteArray(charset = Charsets.UTF_8))
    }

    override fun onReadData(data: ByteArray) {
    }

    fun toggleReCord() : Boolean {
        // Sends p=1 when recording was on and p=0 when it was off, then stores the opposite state,
        // so the returned value is the new state.
        isReCord = if(isReCord){
            this.atAzP(1)
            false
        }else{
            this.atAzP(0)
            true
        }
        return isReCord
    }
    /**
     * Sets the state outright instead of flipping it, so calling it with true twice sends p=0
     * twice and leaves isReCord true.
     */
    fun toggleReCord(reCord : Boolean) {
        if(!reCord){
            this.atAzP(1)
        }else{
            this.atAzP(0)
        }
        isReCord = reCord
    }

    fun getReCord() : Boolean {
        return isReCord
    }

    fun snapshot() {
        this.atAzP(2)
    }

    fun atAzP( p: Int) {
        // Locale.ENGLISH keeps %d in ASCII digits whatever the device locale; snapshot uses p=2,
        // and the recording toggles use 0 and 1.
        val command = String.format(Locale.ENGLISH, "AT+AZ -p%d\r\n",p)
        sendCMDData(command)
    }

    fun setTime(timestamp_ms : Long) {
        // The formatter uses the device's default time zone and locale, so the camera receives
        // local wall-clock time to the second.
        val outputDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val command = String.format(Locale.ENGLISH, "AT+DATE -s%s\r\n",
            outputDate.format(timestamp_ms)
        )
        sendCMDData(command)
    }

    fun flip(flip : Boolean) {
        val command : String
        if(flip){
            command =  "AT+VIDEO -x1 -y1\n"
        }else{
            command =  "AT+VIDEO -x0 -y0\n"

        }
        sendCMDData(command)
    }

    fun setResolution(sizes : ThreeBodyCameraSizes?) {
        val resolutionCommand = when(sizes){
            ThreeBodyCameraSizes.Size_320x240 ->  "AT+VIDEO -m0 -p1 -f15 -b300 -e1 -g8\r\n"
            ThreeBodyCameraSizes.Size_640x480 -> "AT+VIDEO -m0 -p2 -f15 -b600 -e1 -g8\n"
            ThreeBodyCameraSizes.Size_640x480_900k ->  "AT+VIDEO -m0 -p2 -f15 -b900 -e1 -g8\n"
            ThreeBodyCameraSizes.Size_1280x720_1500k ->  "AT+VIDEO -m0 -p2 -f15 -b1200 -e1 -g8\n"
            else -> {
                ""
            }
        }
        // For a null or unlisted size the resolution part is empty, so only the two exposure lines
        // are sent.
        var command = resolutionCommand
        // Replays the cached exposure; for example, after setExposureTime(500, false) this appends
        // -o1, -a1 and -e500.
        command += String.format(
            Locale.US,
            "AT+AE -o%d -i1 -h1 -r0\r\n" +
                    "AT+AEM -a%d -b0 -c0 -d0 -e%d -f1024 -g1024 -h1024\r\n",
            this.lastExposureMode,
            this.lastExposureMode,
            this.lastExposureTime
        )
        sendCMDData(command)

    }

    fun setExposureTime(time: Int, auto: Boolean) {
        val mode = if(auto) 0 else 1
        val command = String.format(
            Locale.US,
            "AT+AE -o%d -i1 -h1 -r0\r\n" +
                    "AT+AEM -a%d -b0 -c0 -d0 -e%d -f1024 -g1024 -h1024\r\n",
            mode,
            mode,
            time
        )
        sendCMDData(command)
        // The cache is written only here and only after sendCMDData returns, so setResolution
        // reuses the last values sent.
        this.lastExposureTime = time
        this.lastExposureMode = mode
    }

    fun setCSC(brightness :Int, contrast: Int, hue: Int, saturation: Int) {
        val command = String.format(
            Locale.US,
            "AT+CSC -l%d -c%d -h%d -s%d\r\n",
            brightness,
            contrast,
            hue,
            saturation
        )
        sendCMDData(command)
    }
    /**
     * Flips the cached flag and sends the matching command; the flag is never read back from the
     * camera.
     */
    fun toggleLED() {
        LEDOn = !LEDOn
        val command : String
        if(LEDOn){
            command =  "AT+LED -e1\r\n"
        }else{
            command =  "AT+LED -e0\r\n"

        }
        sendCMDData(command)
    }
    fun toggleLED(offON : Boolean) {
        LEDOn = offON
        val command : String
        if(LEDOn){
            command =  "AT+LED -e1\r\n"
        }else{
            command =  "AT+LED -e0\r\n"

        }
        sendCMDData(command)
    }

    fun switchCamera() {
        val command =  "AT+SWITCH -e1\r\n"
        sendCMDData(command)
    }

    fun switch2FrontCamera() {
        val command =  "AT+SWITCH -d0\r\n"
        sendCMDData(command)
    }

    fun switch2AttachedCamera() {
        val command =  "AT+SWITCH -d1\r\n"
        sendCMDData(command)
    }

    /**
     * Maps camera button callbacks onto snapshot and the recording toggles; the completion
     * callbacks are not invoked here.
     */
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

    private val ledButtonHandler = object : LEDButtonHandler() {
        override fun onLedOn() {
            toggleLED(true)
        }

        override fun onLedOff() {
            toggleLED(false)

        }

        override fun onLedOnOrOff() {
            toggleLED()
        }
    }
    override fun onHandleButton(
        action: ButtonAction,
        oldValue: Int,
        newValue: Int,
        buttonValues: IntArray,
        callback: CompletionCallback
    ) {
        // Handling runs in this order: the base class, then the camera handler, then the LED
        // handler, each given the same arguments.
        super.onHandleButton(action, oldValue, newValue,buttonValues, callback)
        cameraButtonHandler.onHandleButton(action, oldValue, newValue, buttonValues,callback)
        ledButtonHandler.onHandleButton(action, oldValue, newValue, buttonValues,callback)
    }
}
