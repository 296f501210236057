/*
 * Exposes an AI camera payload whose protocol work is done by an AiCamController bound to this
 * payload's connection. Raw bytes from the pipeline enter through onReadData and reach the
 * controller; commands the controller builds leave through writeData. Target-tracking reports from
 * the controller are fanned out to every registered SkyAiCamMsgListener. Each image-setting setter
 * reads the camera's full SKYAIISPParameter set, changes only its own fields and writes the whole
 * set back. The matching getters read that set and extract one value.
 */
package com.galbedex.rcsdk.common.payload

import com.galbedex.rcsdk.aicamera.AiCamController
import com.galbedex.rcsdk.common.PayloadIndexType
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.pipeline.Pipeline
import com.galbedex.rcsdk.internal.payload.SKYAIISPParameter
import java.util.ArrayList
import java.util.Collections

class C12AI(
    payloadIndexType: PayloadIndexType,
    pipeline: Pipeline,
    connectId: String,
) : BasePayload(payloadIndexType, pipeline, connectId) {

    // Camera protocol handler that sends and receives through this payload's pipeline.
    private val skyAiCamera: AiCamController = object : AiCamController() {
        // The controller learns the link state from the payload itself rather than keeping its
        // own.
        override fun isConnected(): Boolean = this@C12AI.isConnected()

        // Command bytes built by the controller go out through the payload's writeData, that is,
        // through the pipeline this payload was created with.
        override fun writeData(cmd: ByteArray) = this@C12AI.writeData(cmd)
    }.apply {
        // Installed once at construction. The controller calls this listener, and it relays each
        // target report to the listeners registered through addOnSkyAiCamMsgListener.
        onSkyAiCamMsgListener = object : SkyAiCamMsgListener {
            override fun onSkyAiCamTarget(
                flag: TrackStatus,
                videoType: VideoStreamType,
                qua: Int,
                x0: Int,
                y0: Int,
                x1: Int,
                y1: Int,
                gimbalRow: Int,
                gimbalPitch: Int,
                gimbalYaw: Int,
                rawX0: Int,
                rawY0: Int,
                rawX1: Int,
                rawY1: Int
            ) {
                // Each listener runs in its own try, so one that throws does not stop the rest;
                // its exception is dropped. A copy of the list is walked, so listeners added or
                // removed meanwhile do not break the dispatch.
                listenerList.toTypedArray().forEach { msgListener ->
                    try {
                        // Every field is passed on unchanged, including the raw corner coordinates
                        // that arrive alongside x0..y1.
                        msgListener.onSkyAiCamTarget(
                            flag,
                            videoType,
                            qua,
                            x0,
                            y0,
                            x1,
                            y1,
                            gimbalRow,
                            gimbalPitch,
                            gimbalYaw,
                            rawX0,
                            rawY0,
                            rawX1,
                            rawY1
                        )
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }

    /**
     * Synchronized so listeners can be added or removed from another thread while target messages
     * are dispatched from a copy of it.
     */
    private val listenerList = Collections.synchronizedList(ArrayList<SkyAiCamMsgListener>())

    /**
     * Fixed tag identifying this payload kind to code that handles BasePayload in general.
     */
    override val payloadType: PayloadType
        get() = PayloadType.C12AI

    /**
     * Incoming bytes are only handed over here; any parsing, and any resulting onSkyAiCamTarget
     * dispatch, happens inside the controller.
     */
    override fun onReadData(data: ByteArray) {
        skyAiCamera.receiveData(data)
    }

    /**
     * The box is given by two corners, (x0, y0) and (x1, y1). The stream type goes to the
     * controller as its numeric value, not as the enum.
     */
    fun setTarget(
        videoType: VideoStreamType,
        x0: Int,
        y0: Int,
        x1: Int,
        y1: Int,
        callback: CompletionCallback?
    ) = skyAiCamera.setTarget(videoType.value, x0, y0, x1, y1, callback)

    /**
     * Only forwards the request; the outcome reaches the caller through the callback, if one is
     * given.
     */
    fun stopTracking(callback: CompletionCallback?) = skyAiCamera.stopTracking(callback)

    fun addOnSkyAiCamMsgListener(
        onSkyAiCamMsgListener: SkyAiCamMsgListener,
    ) {
        // Adding a listener that is already registered is a no-op, so each listener gets a given
        // target report at most once.
        if (listenerList.contains(onSkyAiCamMsgListener)) {
            return
        }
        listenerList.add(onSkyAiCamMsgListener)
    }

    fun removeOnSkyAiCamMsgListener(
        onSkyAiCamMsgListener: SkyAiCamMsgListener,
    ) {
        // Removing an unregistered listener changes nothing. A dispatch already running walks its
        // own copy, so a just-removed listener may still receive that one report.
        listenerList.remove(onSkyAiCamMsgListener)
    }

    /**
     * Read-modify-write: only areaBLC and strengthBLC change, and every other field is sent back
     * with the value just read. If the read fails, its exception goes to the callback and no write
     * is made. Otherwise the callback gets the result of setISPParameter.
     */
    fun setVideoBLC(videoBLC: VideoBLC, callback: CompletionCallback?) {
        skyAiCamera.getISPParameter(object : CompletionCallbackWith<SKYAIISPParameter> {
            override fun onSuccess(result: SKYAIISPParameter) {
                result.areaBLC = videoBLC.area.value
                result.strengthBLC = videoBLC.strength
                skyAiCamera.setISPParameter(result, callback)
            }

            override fun onFailure(e: SkyException?) {
                // The callback is nullable, so with no callback a failed read is silently dropped.
                callback?.onResult(e)
            }
        })
    }

    fun getVideoBLC(callback: CompletionCallbackWith<VideoBLC>) {
        skyAiCamera.getISPParameter(object : CompletionCallbackWith<SKYAIISPParameter> {
            override fun onSuccess(result: SKYAIISPParameter) {
                // The device's integer area code is turned back into the enum through
                // VideoBLC.Area.valueOf and paired with the raw strength.
                callback.onSuccess(VideoBLC(VideoBLC.Area.valueOf(result.areaBLC), result.strengthBLC))
            }

            override fun onFailure(e: SkyException?) {
                callback.onFailure(e)
            }
        })
    }

    /**
     * The same read-modify-write as setVideoBLC, touching only strengthBMB.
     */
    fun setVideoBMB(strength: Int, callback: CompletionCallback?) {
        skyAiCamera.getISPParameter(object : CompletionCallbackWith<SKYAIISPParameter> {
            override fun onSuccess(result: SKYAIISPParameter) {
                result.strengthBMB = strength
                skyAiCamera.setISPParameter(result, callback)
            }

            override fun onFailure(e: SkyException?) {
                callback?.onResult(e)
            }
        })
    }

    fun getVideoBMB(callback: CompletionCallbackWith<Int>) {
        skyAiCamera.getISPParameter(object : CompletionCallbackWith<SKYAIISPParameter> {
            override fun onSuccess(result: SKYAIISPParameter) {
                callback.onSuccess(result.strengthBMB)
            }

            override fun onFailure(e: SkyException?) {
                callback.onFailure(e)
            }
        })
    }

    /**
     * BLC and BMB are kept mutually exclusive. BLC sets enableBLC=true and enableBMB=false, BMB
     * does the reverse, and any other status such as NONE clears both flags.
     */
    fun setEnableVideoBLCOrBMB(status: VideoBLCBMBStatus, callback: CompletionCallback?) {
        skyAiCamera.getISPParameter(object : CompletionCallbackWith<SKYAIISPParameter> {
            override fun onSuccess(result: SKYAIISPParameter) {
                when (status) {
                    VideoBLCBMBStatus.BLC -> {
                        result.enableBLC = true
                        result.enableBMB = false
                    }
                    VideoBLCBMBStatus.BMB -> {
                        result.enableBLC = false
                        result.enableBMB = true
                    }
                    else -> {
                        result.enableBLC = false
                        result.enableBMB = false
                    }
                }
                skyAiCamera.setISPParameter(result, callback)
            }

            override fun onFailure(e: SkyException?) {
                callback?.onResult(e)
            }
        })
    }

    fun getEnableVideoBLCOrBMB(callback: CompletionCallbackWith<VideoBLCBMBStatus>) {
        skyAiCamera.getISPParameter(object : CompletionCallbackWith<SKYAIISPParameter> {
            override fun onSuccess(result: SKYAIISPParameter) {
                // BLC is checked first. A camera that reports both flags as true is therefore read
                // back as BLC.
                if (result.enableBLC) {
                    callback.onSuccess(VideoBLCBMBStatus.BLC)
                } else if (result.enableBMB) {
                    callback.onSuccess(VideoBLCBMBStatus.BMB)
                } else {
                    callback.onSuccess(VideoBLCBMBStatus.NONE)
                }
            }

            override fun onFailure(e: SkyException?) {
                callback.onFailure(e)
            }
        })
    }

    /**
     * Changes only strengthDC. Whether correction is on is left to setEnableDistortionCorrection.
     */
    fun setDistortionCorrection(strength: Int, callback: CompletionCallback?) {
        skyAiCamera.getISPParameter(object : CompletionCallbackWith<SKYAIISPParameter> {
            override fun onSuccess(result: SKYAIISPParameter) {
                result.strengthDC = strength
                skyAiCamera.setISPParameter(result, callback)
            }

            override fun onFailure(e: SkyException?) {
                callback?.onResult(e)
            }
        })
    }

    fun getDistortionCorrection(callback: CompletionCallbackWith<Int>) {
        skyAiCamera.getISPParameter(object : CompletionCallbackWith<SKYAIISPParameter> {
            override fun onSuccess(result: SKYAIISPParameter) {
                callback.onSuccess(result.strengthDC)
            }

            override fun onFailure(e: SkyException?) {
                callback.onFailure(e)
            }
        })
    }

    /**
     * Toggles enableDC alone, so the stored strength is kept across disable and enable.
     */
    fun setEnableDistortionCorrection(enable: Boolean, callback: CompletionCallback?) {
        skyAiCamera.getISPParameter(object : CompletionCallbackWith<SKYAIISPParameter> {
            override fun onSuccess(result: SKYAIISPParameter) {
                result.enableDC = enable
                skyAiCamera.setISPParameter(result, callback)
            }

            override fun onFailure(e: SkyException?) {
                callback?.onResult(e)
            }
        })
    }

    fun getEnableDistortionCorrection(callback: CompletionCallbackWith<Boolean>) {
        skyAiCamera.getISPParameter(object : CompletionCallbackWith<SKYAIISPParameter> {
            override fun onSuccess(result: SKYAIISPParameter) {
                callback.onSuccess(result.enableDC)
            }

            override fun onFailure(e: SkyException?) {
                callback.onFailure(e)
            }
        })
    }

    /**
     * Unlike the setters above, this does no read first. Every field of ispParam is written as
     * given and replaces what the camera held.
     */
    fun setISPParameter(ispParam: SKYAIISPParameter, callback: CompletionCallback?) {
        skyAiCamera.setISPParameter(ispParam, callback)
    }
}
