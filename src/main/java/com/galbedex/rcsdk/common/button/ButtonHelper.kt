/*
 * Turns raw button frames into bound actions on one worker thread. receiveButtonData copies values
 * into a shared buffer under buttonLock, bumps a frame counter and wakes the worker. The worker
 * snapshots configs under configLock, copies the buffer when the counter has moved, and calls the
 * handler according to each config's mode. Completion results are posted to the main thread and
 * sent to every listener. Frames are handled only while a worker created by start is running.
 */
package com.galbedex.rcsdk.common.button

import android.os.Handler
import android.os.Looper
import com.galbedex.rcsdk.RCSDKManager
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.callback.CompletionCallback
import java.util.Collections

class ButtonHelper {
    private val BUTTON_COUNT = 16
    /**
     * configLock guards configs and writes to buttonHandler; buttonLock guards buttonArray and
     * both indices, and is the monitor the worker waits on.
     */
    private val configLock = Any()
    private val buttonLock = Object()
    private var configs = arrayListOf<ButtonConfig>()
    private val buttonArray: IntArray = IntArray(BUTTON_COUNT)
    /**
     * Runs from 0 to 254 and wraps, e.g. 254 becomes 0. The worker only compares it with
     * buttonHandleIndex, so frames that arrive between reads collapse into the latest one.
     */
    private var buttonReceiveIndex = 0
    /**
     * Kept on the helper rather than the thread, so a restarted worker skips a frame that was
     * already handled.
     */
    private var buttonHandleIndex = 0
    private var handleButtonThread: HandleButtonThread? = null
    private var buttonHandler: ButtonHandler? = null
    private val listeners = Collections.synchronizedList(mutableListOf<ButtonHandlerListener>())

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Replaces the bindings and the handler together; the worker picks them up on its next pass.
     */
    fun setConfig(configs: List<ButtonConfig>, buttonHandler: ButtonHandler) {
        synchronized(configLock) {
            this.configs.clear()
            this.configs.addAll(configs)
            this.buttonHandler = buttonHandler
        }
    }

    fun addListener(listener: ButtonHandlerListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: ButtonHandlerListener) {
        listeners.remove(listener)
    }

    /**
     * Joins any running worker before making a new one, so start and stop leave at most one
     * worker; the new worker's previous-value map starts empty.
     */
    @Synchronized
    fun start() {
        handleButtonThread?.syncClose()
        handleButtonThread = HandleButtonThread()
        handleButtonThread?.start()
    }

    @Synchronized
    fun stop() {
        handleButtonThread?.syncClose()
        handleButtonThread = null
    }

    /**
     * Frames longer than 16 values are cut to 16. Shorter ones overwrite only their own length,
     * e.g. a 12-value frame leaves slots 12 to 15 holding values from the previous frame.
     */
    fun receiveButtonData(buttonArray: IntArray) {
        if (buttonArray.size >= BUTTON_COUNT) {
            synchronized(buttonLock) {
                System.arraycopy(buttonArray, 0, this.buttonArray, 0, BUTTON_COUNT)
                buttonReceiveIndex = (++buttonReceiveIndex) % 255
                buttonLock.notify()
            }
        } else {
            synchronized(buttonLock) {
                System.arraycopy(buttonArray, 0, this.buttonArray, 0, buttonArray.size)
                buttonReceiveIndex = (++buttonReceiveIndex) % 255
                buttonLock.notify()
            }
        }

    }

    inner class HandleButtonThread : Thread() {
        private var isRun: Boolean = false
        private val oldButtonValue = HashMap<Int, Int>()

        /**
         * Configs with an index outside 0 to 15 are skipped. The previous value is stored before
         * the mode is checked, so when two configs name one button, the second sees the value just
         * stored and its CHANGE never fires.
         */
        private fun handleButton(
            buttonArray: IntArray,
            configs: ArrayList<ButtonConfig>,
            handler: ButtonHandler
        ) {
            configs.forEach {
                if (it.button >= 0 && it.button < BUTTON_COUNT) {
                    val value = buttonArray[it.button]
                    val oldValue = oldButtonValue[it.button]
                    oldButtonValue[it.button] = value
                    when (it.handleButtonMode) {
                        HandleButtonMode.CHANGE -> {
                            // Reduces to oldValue != null && value != oldValue. The first frame
                            // after start only records a baseline, e.g. 0 then 1 gives one call
                            // with old 0 and new 1, and repeated 1s give none.
                            if (((oldValue == null) || (value != oldValue)) && oldValue != null) {
                                handler.onHandleButton(
                                    it.action,
                                    oldValue,
                                    value,
                                    buttonArray,
                                    CompletionCallback { error ->
                                        mainHandler.post {
                                            // An exception from one listener is swallowed so the
                                            // others are still notified. A copy is walked, so
                                            // listeners added or removed meanwhile do no harm.
                                            listeners.toTypedArray().forEach { listener ->
                                                try {
                                                    listener.onButtonActionResult(
                                                        it.action,
                                                        error == null
                                                    )
                                                } catch (e: Exception) {

                                                }
                                            }
                                        }

                                    })
                            }
                        }
                        HandleButtonMode.ALWAYS -> {
                            // Runs on every new frame; on the first frame after start, the current
                            // value is passed as both old and new.
                            handler.onHandleButton(
                                it.action,
                                oldValue ?: value,
                                value,
                                buttonArray,
                                CompletionCallback { error ->
                                    mainHandler.post {
                                        listeners.toTypedArray().forEach { listener ->
                                            try {
                                                listener.onButtonActionResult(
                                                    it.action,
                                                    error == null
                                                )
                                            } catch (e: Exception) {

                                            }
                                        }
                                    }

                                })
                        }
                        else -> {

                        }
                    }


                }
            }
        }

        override fun run() {
            super.run()
            // These buffers are reused each pass. needHandles is a private copy, so setConfig can
            // change configs while handlers run.
            val needHandles = arrayListOf<ButtonConfig>()
            val buttonValues = IntArray(BUTTON_COUNT)
            while (isRun) {
                needHandles.clear()
                synchronized(configLock) {
                    needHandles.addAll(configs)
                }
                var needWait = false
                synchronized(buttonLock) {
                    // Equal indices mean no new frame. isRun is checked again under the lock, so a
                    // syncClose that cleared it before this block cannot leave the worker waiting.
                    // After waking, loop to recheck isRun and the indices, since the wake may come
                    // from syncClose.
                    if (buttonReceiveIndex == buttonHandleIndex) {
                        if (isRun) buttonLock.wait()
                        needWait = true
                    } else {
                        System.arraycopy(buttonArray, 0, buttonValues, 0, BUTTON_COUNT)
                        buttonHandleIndex = buttonReceiveIndex
                    }
                }
                if (needWait) {
                    continue
                }
                // With no handler set, the frame is marked handled but dropped.
                buttonHandler?.let {
                    handleButton(buttonValues, needHandles, it)
                }
            }
        }

        /**
         * Wakes a worker blocked in wait so it sees isRun false and exits, then joins it; if the
         * join is interrupted, it interrupts the worker instead.
         */
        fun syncClose() {
            isRun = false
            try {
                synchronized(buttonLock) {
                    buttonLock.notifyAll()
                }
                this.join()
            } catch (e: Exception) {
                try {
                    this.interrupt()
                } catch (e: Exception) {
                }
            }
        }

        override fun interrupt() {
            isRun = false
            super.interrupt()
        }

        /**
         * isRun is set before super.start, or the new thread could find it false and end at once.
         */
        override fun start() {
            isRun = true
            super.start()
        }
    }

    companion object {
        /**
         * H12Pro and G12 share the left-pitch layout; any other device type gets an empty list, so
         * no button is bound.
         */
        fun createDefaultConfig(): List<ButtonConfig> {
            return when (RCSDKManager.getDeviceType()) {
                DeviceType.H30 -> {
                    createH30DefaultConfig()
                }
                DeviceType.H20 -> {
                    createH20DefaultConfig()
                }
                DeviceType.H16 -> {
                    createH16DefaultConfig()
                }
                DeviceType.H12Pro, DeviceType.G12 -> {
                    createH12ProDefaultConfigAtLeftPitch()
                }
                else -> {
                    arrayListOf()
                }
            }
        }

        /**
         * H30 and H16 share this layout, with both gimbal axes handled on every frame.
         */
        fun createH30DefaultConfig(): List<ButtonConfig> = arrayListOf(
            ButtonConfig(12, ButtonAction.GIMBAL_YAW, HandleButtonMode.ALWAYS),
            ButtonConfig(13, ButtonAction.GIMBAL_PITCH, HandleButtonMode.ALWAYS)
        )

        /**
         * Button 6 takes a picture only when its value changes; 13 drives reversed pitch on every
         * frame.
         */
        fun createH20DefaultConfig(): List<ButtonConfig> = arrayListOf(
            ButtonConfig(6, ButtonAction.CAMERA_TAKE_PICTURE, HandleButtonMode.CHANGE),
            ButtonConfig(13, ButtonAction.GIMBAL_PITCH_REVERSE, HandleButtonMode.ALWAYS)
        )

        fun createH16DefaultConfig(): List<ButtonConfig> = arrayListOf(
            ButtonConfig(12, ButtonAction.GIMBAL_YAW, HandleButtonMode.ALWAYS),
            ButtonConfig(13, ButtonAction.GIMBAL_PITCH, HandleButtonMode.ALWAYS)
        )

        fun createH12ProDefaultConfigAtLeftPitch(): List<ButtonConfig> = arrayListOf(
            ButtonConfig(10, ButtonAction.GIMBAL_YAW, HandleButtonMode.ALWAYS),
            ButtonConfig(11, ButtonAction.GIMBAL_PITCH_REVERSE, HandleButtonMode.ALWAYS)
        )
        /**
         * Swaps the left-pitch layout: button 11 drives reversed yaw and 10 plain pitch.
         */
        fun createH12ProDefaultConfigAtLeftYaw(): List<ButtonConfig> = arrayListOf(
            ButtonConfig(11, ButtonAction.GIMBAL_YAW_REVERSE, HandleButtonMode.ALWAYS),
            ButtonConfig(10, ButtonAction.GIMBAL_PITCH, HandleButtonMode.ALWAYS)
        )
    }
}
