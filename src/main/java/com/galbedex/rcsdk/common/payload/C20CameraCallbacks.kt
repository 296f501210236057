/*
 * Builds the reply callbacks that C20Camera passes with its commands. A getter's callback takes
 * the reply's block from camera.getValidData, checks it against the block's minimum size, then
 * decodes one field or the whole block. A setter's callback is itself a read. When the current
 * block arrives, it patches the field's bytes in place and sends the whole block back through
 * asyncSendCmdData under command 17 and code + 0x80. That second reply only signals completion. So
 * every setter is a read-modify-write that needs a valid read reply first, and every other field
 * of the block is sent back exactly as it was read.
 */
package com.galbedex.rcsdk.common.payload

import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.DataAbortException
import com.galbedex.rcsdk.common.error.SkyException

/*
 * Reply handlers of C20Camera. The payload of a reply to command 17 (after the 10-byte header) is
 * one block. A setter gets the block, changes its field and writes the whole block back under the
 * get code + 0x80. One byte a field unless noted; enums go as their value, flags as 0/1 and
 * FlipMode as 0 None, 1 Horizontal, 2 Vertical, 3 Horizontal_And_Vertical.
 *   encoder 0x03 / 0x83: resolution, encodingFormat, frameRate, gop, bitrate (2 bytes, high first)
 *   image   0x05 / 0x85: flip, dayNight, brightness, contrastRatio, saturation, sharpness, exposure,
 *                        imageFormat, wideDynamicMode, wideDynamicRange
 *   OSD     0x10 / 0x90: timeEnable, zoomEnable
 *   serial  0x16 / 0x96: as setTTBaudRate writes it; byte 1 is the baud rate's value
 */
private const val ENCODER = 0x03
/**
 * Block codes; a block is written under its code plus 0x80, so IMAGE 0x05 is written as 0x85.
 */
private const val IMAGE = 0x05
private const val OSD = 0x10
private const val SERIAL = 0x16

/**
 * List position is the wire code: Vertical is index 2. UNKNOWN is not listed, so getFlipCallback
 * falls back to it for any code past index 3.
 */
private val flipModes =
    listOf(FlipMode.None, FlipMode.Horizontal, FlipMode.Vertical, FlipMode.Horizontal_And_Vertical)

/** Bytes a block must have; a shorter reply fails with DataAbortException. */
private fun blockSize(code: Int) = when (code) {
    // ENCODER needs 6 bytes: four single-byte fields at 0 to 3, plus the 2-byte bitrate at indexes
    // 4 and 5.
    ENCODER -> 6
    IMAGE -> 10
    OSD -> 2
    // SERIAL needs 2 bytes although only byte 1 is read, which keeps index 1 in range.
    SERIAL -> 2
    else -> 0
}

/**
 * Reads a byte as 0..255 rather than signed -128..127, so 0xC8 gives 200, not -56.
 */
private fun ByteArray.u8(index: Int) = this[index].toInt() and 0xFF

/**
 * Turns a raw reply callback into a typed one. A null reply, a null from getValidData, or a block
 * shorter than size each fail with DataAbortException; otherwise read's result goes to onSuccess.
 * With size 0, only the null cases fail.
 */
private fun <T> readBlock(
    callback: CompletionCallbackWith<T>, camera: C20Camera, size: Int, read: (ByteArray) -> T
) = object : CompletionCallbackWith<ByteArray> {
    override fun onSuccess(result: ByteArray?) {
        val block = result?.let { camera.getValidData(it) }
        if (block == null || block.size < size) {
            callback.onFailure(DataAbortException())
        } else {
            callback.onSuccess(read(block))
        }
    }

    // Transport errors pass through unchanged, a null exception included.
    override fun onFailure(e: SkyException?) = callback.onFailure(e)
}

/**
 * Reads the block with the code's full size, lets write patch it, then sends it back. A short or
 * failed read therefore fails before anything is sent, and blockSize(code) must cover every index
 * that write touches.
 */
private fun writeBlock(
    callback: CompletionCallback?, camera: C20Camera, requestId: Int, code: Int, write: (ByteArray) -> Unit
) = readBlock(object : CompletionCallbackWith<ByteArray> {
    override fun onSuccess(block: ByteArray) {
        // The array is changed in place, so the bytes sent are the block as read with only write's
        // indexes replaced.
        write(block)
        // The write code is the read code plus 0x80: ENCODER 0x03 is written as 0x83. The reply to
        // this write is judged only by resultCallback.
        camera.asyncSendCmdData(requestId, 17, code + 0x80, block, resultCallback(callback))
    }

    override fun onFailure(e: SkyException?) {
        // A failed read or a short block ends here and no write is sent; with a null callback the
        // error is dropped.
        callback?.onResult(e)
    }
}, camera, blockSize(code)) { it }

/**
 * Single-byte getter: it needs the code's full block size, then reads the byte at index unsigned
 * and hands it to decode.
 */
private fun <T> getField(
    callback: CompletionCallbackWith<T>, camera: C20Camera, code: Int, index: Int, decode: (Int) -> T
) = readBlock(callback, camera, blockSize(code)) { decode(it.u8(index)) }

/**
 * Single-byte setter: only value's low byte is stored, so 300 is written as 44 and -1 as 0xFF.
 */
private fun setField(
    callback: CompletionCallback?, camera: C20Camera, requestId: Int, code: Int, index: Int, value: Int
) = writeBlock(callback, camera, requestId, code) { it[index] = value.toByte() }

/** Any reply is success. */
private fun resultCallback(callback: CompletionCallback?) = object : CompletionCallbackWith<ByteArray> {
    override fun onSuccess(result: ByteArray?) {
        callback?.onResult(null)
    }

    // Failures go to the caller; with a null callback, both success and failure are silently
    // dropped.
    override fun onFailure(e: SkyException?) {
        callback?.onResult(e)
    }
}

/**
 * Resolution is byte 0 of the encoder block and is written as its enum value, so R_1080P goes out
 * as 1.
 */
internal fun setResolutionCallback(callback: CompletionCallback?, camera: C20Camera, value: C20Resolution) =
    setField(callback, camera, camera.RequestId_SetResolution, ENCODER, 0, value.value)

/**
 * An unlisted code decodes to C20Resolution.UNKNOWN instead of failing the call.
 */
internal fun getResolutionCallback(callback: CompletionCallbackWith<C20Resolution>, camera: C20Camera) =
    getField(callback, camera, ENCODER, 0) { C20Resolution.find(it) }

internal fun setEncodingFormatCallback(callback: CompletionCallback?, camera: C20Camera, value: C20EncodingFormat) =
    setField(callback, camera, camera.RequestId_SetEncodingFormat, ENCODER, 1, value.value)

internal fun getEncodingFormatCallback(callback: CompletionCallbackWith<C20EncodingFormat>, camera: C20Camera) =
    getField(callback, camera, ENCODER, 1) { C20EncodingFormat.find(it) }

/**
 * Frame rate and GOP are raw single bytes, so values above 255 wrap.
 */
internal fun setFrameRateCallback(callback: CompletionCallback?, camera: C20Camera, value: Int) =
    setField(callback, camera, camera.RequestId_SetFrameRate, ENCODER, 2, value)

internal fun getFrameRateCallback(callback: CompletionCallbackWith<Int>, camera: C20Camera) =
    getField(callback, camera, ENCODER, 2) { it }

internal fun setGOPCallback(callback: CompletionCallback?, camera: C20Camera, value: Int) =
    setField(callback, camera, camera.RequestId_SetGOP, ENCODER, 3, value)

internal fun getGOPCallback(callback: CompletionCallbackWith<Int>, camera: C20Camera) =
    getField(callback, camera, ENCODER, 3) { it }

/**
 * Bitrate is 16-bit with the high byte first in index 4. For example, 4000 (0x0FA0) is written as
 * 0x0F then 0xA0, and bits above 16 are lost.
 */
internal fun setBitrateCallback(callback: CompletionCallback?, camera: C20Camera, value: Int) =
    writeBlock(callback, camera, camera.RequestId_SetBitRate, ENCODER) {
        it[4] = (value shr 8).toByte()
        it[5] = value.toByte()
    }

/**
 * Rebuilds the bitrate from the unsigned bytes 4 and 5: 0x0F, 0xA0 gives 4000, and the result is
 * at most 65535.
 */
internal fun getBitrateCallback(callback: CompletionCallbackWith<Int>, camera: C20Camera) =
    readBlock(callback, camera, blockSize(ENCODER)) { (it.u8(4) shl 8) or it.u8(5) }

/**
 * Flip is sent as its position in flipModes, so Vertical goes out as 2.
 */
internal fun setFlipCallback(callback: CompletionCallback?, camera: C20Camera, value: FlipMode) =
    setField(callback, camera, camera.RequestId_SetFlip, IMAGE, 0, flipModes.indexOf(value))

/**
 * A code past the list, such as 7, decodes to FlipMode.UNKNOWN through getOrElse.
 */
internal fun getFlipCallback(callback: CompletionCallbackWith<FlipMode>, camera: C20Camera) =
    getField(callback, camera, IMAGE, 0) { flipModes.getOrElse(it) { FlipMode.UNKNOWN } }

/**
 * The image-block setters below each change one of indexes 1 to 9; the rest of the 10-byte block
 * is echoed back as read.
 */
internal fun setDayNightModeCallback(callback: CompletionCallback?, camera: C20Camera, value: C20DayNightMode) =
    setField(callback, camera, camera.RequestId_SetFlip, IMAGE, 1, value.value)

internal fun getDayNightModeCallback(callback: CompletionCallbackWith<C20DayNightMode>, camera: C20Camera) =
    getField(callback, camera, IMAGE, 1) { C20DayNightMode.find(it) }

internal fun setBrightnessCallback(callback: CompletionCallback?, camera: C20Camera, value: Int) =
    setField(callback, camera, camera.RequestId_SetFlip, IMAGE, 2, value)

internal fun getBrightnessCallback(callback: CompletionCallbackWith<Int>, camera: C20Camera) =
    getField(callback, camera, IMAGE, 2) { it }

internal fun setContrastRatioCallback(callback: CompletionCallback?, camera: C20Camera, value: Int) =
    setField(callback, camera, camera.RequestId_SetFlip, IMAGE, 3, value)

internal fun getContrastRatioCallback(callback: CompletionCallbackWith<Int>, camera: C20Camera) =
    getField(callback, camera, IMAGE, 3) { it }

internal fun setSaturationCallback(callback: CompletionCallback?, camera: C20Camera, value: Int) =
    setField(callback, camera, camera.RequestId_SetFlip, IMAGE, 4, value)

internal fun getSaturationCallback(callback: CompletionCallbackWith<Int>, camera: C20Camera) =
    getField(callback, camera, IMAGE, 4) { it }

internal fun setSharpnessCallback(callback: CompletionCallback?, camera: C20Camera, value: Int) =
    setField(callback, camera, camera.RequestId_SetFlip, IMAGE, 5, value)

internal fun getSharpnessCallback(callback: CompletionCallbackWith<Int>, camera: C20Camera) =
    getField(callback, camera, IMAGE, 5) { it }

internal fun setExposureCallback(callback: CompletionCallback?, camera: C20Camera, value: Int) =
    setField(callback, camera, camera.RequestId_SetFlip, IMAGE, 6, value)

internal fun getExposureCallback(callback: CompletionCallbackWith<Int>, camera: C20Camera) =
    getField(callback, camera, IMAGE, 6) { it }

internal fun setImageFormatCallback(callback: CompletionCallback?, camera: C20Camera, value: C20ImageFormat) =
    setField(callback, camera, camera.RequestId_SetFlip, IMAGE, 7, value.value)

internal fun getImageFormatCallback(callback: CompletionCallbackWith<C20ImageFormat>, camera: C20Camera) =
    getField(callback, camera, IMAGE, 7) { C20ImageFormat.find(it) }

internal fun setWideDynamicModeCallback(callback: CompletionCallback?, camera: C20Camera, value: C20WideDynamicMode) =
    setField(callback, camera, camera.RequestId_SetFlip, IMAGE, 8, value.value)

internal fun getWideDynamicModeCallback(callback: CompletionCallbackWith<C20WideDynamicMode>, camera: C20Camera) =
    getField(callback, camera, IMAGE, 8) { C20WideDynamicMode.find(it) }

/**
 * Wide dynamic range is the last image byte, index 9, which the 10-byte minimum keeps in range.
 */
internal fun setWideDynamicRangeCallback(callback: CompletionCallback?, camera: C20Camera, value: Int) =
    setField(callback, camera, camera.RequestId_SetFlip, IMAGE, 9, value)

internal fun getWideDynamicRangeCallback(callback: CompletionCallbackWith<Int>, camera: C20Camera) =
    getField(callback, camera, IMAGE, 9) { it }

/**
 * Both OSD flags are written together: timeEnable at byte 0 and zoomEnable at byte 1, each as 1 or
 * 0.
 */
internal fun setOSDCallback(callback: CompletionCallback?, camera: C20Camera, value: C20OSDMode) =
    writeBlock(callback, camera, camera.RequestId_SetOSD, OSD) {
        it[0] = if (value.timeEnable) 1 else 0
        it[1] = if (value.zoomEnable) 1 else 0
    }

/**
 * Only a byte of exactly 1 counts as enabled; 2 or 255 decode as false.
 */
internal fun getOSDCallback(callback: CompletionCallbackWith<C20OSDMode>, camera: C20Camera) =
    readBlock(callback, camera, blockSize(OSD)) { C20OSDMode(it.u8(0) == 1, it.u8(1) == 1) }

/**
 * The baud rate is byte 1 of the serial block; 9 is the only mapped code and anything else is
 * UNKNOWN.
 */
internal fun getTTBaudRateCallback(callback: CompletionCallbackWith<C20SerialPortBaudRate>, camera: C20Camera) =
    getField(callback, camera, SERIAL, 1) { C20SerialPortBaudRate.find(it) }

/** The state and version replies are handed on as their payload. */
internal fun getCameraStateCallback(callback: CompletionCallbackWith<ByteArray>, camera: C20Camera) =
    readBlock(callback, camera, 0) { it }

/**
 * Size 0 accepts any non-null block, even an empty one, and hands it on unchanged.
 */
internal fun getVersionCallback(callback: CompletionCallbackWith<ByteArray>, camera: C20Camera) =
    readBlock(callback, camera, 0) { it }

/** The 15 s state poll keeps the link busy; its answer is not used. */
internal fun readStateRunCallback(): CompletionCallbackWith<ByteArray> = resultCallback(null)

/**
 * These commands only need completion: any reply is success and any failure is forwarded.
 */
internal fun setTimeCallback(callback: CompletionCallback?) = resultCallback(callback)
internal fun setTTBaudRateCallback(callback: CompletionCallback?) = resultCallback(callback)
internal fun openTTDataCallback(callback: CompletionCallback?) = resultCallback(callback)
internal fun closeTTDataCallback(callback: CompletionCallback?) = resultCallback(callback)
internal fun startZoomInCallback(callback: CompletionCallback?) = resultCallback(callback)
internal fun startZoomOutCallback(callback: CompletionCallback?) = resultCallback(callback)
internal fun startFucusNearCallback(callback: CompletionCallback?) = resultCallback(callback)
internal fun startFucusFarCallback(callback: CompletionCallback?) = resultCallback(callback)
internal fun stopZoomOrFucusCallback(callback: CompletionCallback?) = resultCallback(callback)
internal fun takePictureCallback(callback: CompletionCallback?, camera: C20Camera) = resultCallback(callback)
internal fun startRecordVideoCallback(callback: CompletionCallback?, camera: C20Camera) = resultCallback(callback)
internal fun stopRecordVideoCallback(callback: CompletionCallback?, camera: C20Camera) = resultCallback(callback)
