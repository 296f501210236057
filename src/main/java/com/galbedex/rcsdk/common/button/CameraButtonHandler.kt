/*
 * Routes the four camera actions to abstract hooks, handing each the completion callback. Every
 * other action is ignored without calling the callback, so ButtonHelper listeners hear nothing for
 * those actions.
 */
package com.galbedex.rcsdk.common.button

import com.galbedex.rcsdk.common.callback.CompletionCallback

abstract class CameraButtonHandler : ButtonHandler {

    override fun onHandleButton(
        action: ButtonAction,
        oldValue: Int,
        newValue: Int,
        buttonValues: IntArray,
        callback: CompletionCallback
    ) {

        when (action) {
            ButtonAction.CAMERA_TAKE_PICTURE -> onTakePicture(callback)
            ButtonAction.CAMERA_RECORDVIDEO -> onRecordVideo(callback)
            ButtonAction.CAMERA_START_RECORDVIDEO -> onStartRecordVideo(callback)
            ButtonAction.CAMERA_STOP_RECORDVIDEO -> onStopRecordVideo(callback)
            else -> {
            }
        }
    }


    /**
     * The hooks take a nullable callback, though onHandleButton always passes a non-null one; an
     * implementation must invoke it for listeners to get a result.
     */
    abstract fun onTakePicture(callBack: CompletionCallback?)

    abstract fun onStartRecordVideo(callBack: CompletionCallback?)

    abstract fun onStopRecordVideo(callBack: CompletionCallback?)
    abstract fun onRecordVideo(callBack: CompletionCallback?)
}
