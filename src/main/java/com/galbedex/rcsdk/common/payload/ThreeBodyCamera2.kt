/*
 * Controls the LED of a second camera payload by writing AT text commands through writeData. It
 * keeps an LEDOn flag that mirrors only the last command sent, because onReadData ignores replies.
 * Button events go first to the base class and then to an LED handler that calls the toggle
 * methods here.
 */
package com.galbedex.rcsdk.common.payload

import com.galbedex.rcsdk.common.PayloadIndexType
import com.galbedex.rcsdk.common.button.ButtonAction
import com.galbedex.rcsdk.common.button.LEDButtonHandler
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.pipeline.Pipeline

class ThreeBodyCamera2(payloadIndexType: PayloadIndexType, pipeline: Pipeline, connectId: String) :
    BasePayload(payloadIndexType, pipeline, connectId) {
    override val payloadType: PayloadType
        get() = PayloadType.THREE_BODY_CAMERA2

    private var LEDOn = false

    private fun sendCMDData(cmd: String) {
        writeData(cmd.toByteArray(charset = Charsets.UTF_8))
    }

    override fun onReadData(data: ByteArray) {
    }


    /**
     * Flips the flag and sends e1 for on or e0 for off; for example, starting from false it stores
     * true and sends the e1 command.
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

    /**
     * Sets the flag directly, so repeated calls with the same value resend the same command.
     */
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
        super.onHandleButton(action, oldValue, newValue,buttonValues, callback)
        ledButtonHandler.onHandleButton(action, oldValue, newValue, buttonValues,callback)
    }

}
