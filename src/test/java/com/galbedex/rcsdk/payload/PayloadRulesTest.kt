/*
 * Checks the exact text frames the gimbal commands write and how C12 parses camera replies and
 * AT-style gimbal replies, down to malformed and error cases. No peer runs. answering installs an
 * interceptor that records each written frame and, when reply is set, feeds that reply back to the
 * payload 20 ms later from another thread. Each test sets reply before the call that should
 * receive it.
 */
package com.galbedex.rcsdk.payload

import com.galbedex.rcsdk.PayloadManager
import com.galbedex.rcsdk.common.error.DataAbortException
import com.galbedex.rcsdk.common.error.ErrorException
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.payload.AKey
import com.galbedex.rcsdk.common.payload.C12
import com.galbedex.rcsdk.common.payload.IPayload
import com.galbedex.rcsdk.common.payload.PayloadInterceptor
import com.galbedex.rcsdk.common.payload.PayloadType
import com.galbedex.rcsdk.common.payload.SDCardCapacity
import com.galbedex.rcsdk.common.payload.VideoEffectConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

/** The frames the payloads write and how they read replies; the test answers each write through the payload's own read entry. */
@RunWith(RobolectricTestRunner::class)
class PayloadRulesTest {
    /**
     * Each write is decoded with the default charset and trimmed, so trailing CR and LF are not
     * compared.
     */
    private val written = CopyOnWriteArrayList<String>()
    /**
     * Null means writes get no answer. A set reply answers every write until it is changed.
     */
    private var reply: ByteArray? = null

    private fun <P : IPayload> answering(payload: P): P = payload.apply {
        payloadInterceptor = object : PayloadInterceptor {
            override fun interceptWriteData(data: ByteArray): Boolean {
                written.add(String(data).trim())
                // The reply comes 20 ms later from a separate thread, so it arrives after
                // interceptWriteData has returned.
                reply?.let { r -> Thread { Thread.sleep(20); onReadData(r) }.start() }
                return true
            }
        }
    }

    @After
    fun tearDown() = PayloadManager.disconnectAllPayload()

    @Test
    fun gimbalFramesCarryScaledClampedValuesAndTheirChecksum() {
        // The payload is never connected here, yet each gimbal call is expected to reach the
        // interceptor.
        val c12 = answering(PayloadManager.getUDPPayload(PayloadType.C12, 17031, "127.0.0.1", 17032) as C12)
        c12.controlYaw(2f)
        c12.controlYaw(20f)
        c12.controlYawPitch(2f, -3f)
        c12.gotoYaw(45f)
        c12.gotoPitch(-120f)
        c12.akey(AKey.TOP)
        c12.setPushAttitudeEnable(true)
        // The seven calls yield seven frames in call order. controlYaw(20f) gives a frame
        // different from 2f while keeping the same form.
        assertEquals(listOf("#TPUG2wGSY1464", "#TPUG2wGSY7F7C", "#TPUG4wGSM14E2D1", "#TPUG6wGAY11941021",
            "#TPUG6wGAPDCD8104C", "#TPUG2wPTZ016B", "#TPUG2wGAA0136"), written)
    }

    @Test
    fun cameraRepliesAreSlicedFromTheTrimmedFrame() {
        val c12: C12 = answering(connected(PayloadManager.getUDPPayload(PayloadType.C12, 17033, "127.0.0.1", 17034)))
        // The reply ends in CR LF. Replies further down leave that out and are parsed as well.
        reply = "#TPDUCwIQECA0102030405AB\r\n".toByteArray()
        assertEquals("ok", done { c12.setVideoEffectConfig(VideoEffectConfig(12, 10, 1, 2, 3, 4, 5), it) })
        // The last two characters of the written frame are left out of the comparison.
        assertEquals("#TPUDCwIQECA0102030405", written.last().dropLast(2))
        assertEquals(VideoEffectConfig(12, 10, 1, 2, 3, 4, 5), value { c12.getVideoEffectConfig(it) })
        reply = "#TPDU2rREC01AB\r\n".toByteArray()
        assertEquals(true, value { c12.getRecordVideoState(it) })
        reply = "#TPDUArSDC000100000FAB\r\n".toByteArray()
        assertEquals(SDCardCapacity(0x10, 0xF), value { c12.getSDCardCapacity(it) })
        // A non-hex field gives a zero capacity rather than an error.
        reply = "#TPDU5rSDCNNNNNAB".toByteArray()
        assertEquals(SDCardCapacity(0, 0), value { c12.getSDCardCapacity(it) })
        reply = "#TPDU2rVID07AB".toByteArray()
        // A resolution reply the payload can't map gives a SkyException with code 502.
        assertEquals(502, (value { c12.getResolution(it) } as SkyException).getErrorCode())
        reply = "#TPDU0rERE!!20".toByteArray()
        assertTrue(value { c12.getResolution(it) } is ErrorException)
    }

    @Test
    fun gimbalAtRepliesAreCheckedBeforeUse() {
        val c12: C12 = answering(connected(PayloadManager.getUDPPayload(PayloadType.C12, 17035, "127.0.0.1", 17036)))
        // getModel writes the AT query and takes the model from the -h field of the reply.
        reply = "AT+OK -hC10 -v13\r".toByteArray()
        assertEquals("C10", value { c12.getModel(it) })
        assertEquals("AT+VER -?", written.last())
        reply = "AT+OK -hC10 -vAB\r".toByteArray()
        // A version field of letters where the first reply had digits gives DataAbortException.
        assertTrue(value { c12.getGimbalVersion(it) } is DataAbortException)
        reply = "AT+ERROR\r".toByteArray()
        assertTrue(value { c12.getModel(it) } is ErrorException)
    }
}
