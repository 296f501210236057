/*
 * Tests the AI camera path at three levels. Against the c12ai.py peer over UDP, a C12AI starts
 * tracking a box, follows a move the peer is told to make and stops. Its BLC, BMB and distortion
 * settings are then written and read back. Reports reach the test through the SkyAiCamMsgListener
 * and are kept as strings. A second test builds frames with AiCameraCmd and feeds them byte by
 * byte to AiCameraCmdParser. A third test subclasses AiCamController, replacing its writer and
 * link state, to check how reports are decoded and when requests are sent or refused.
 */
package com.galbedex.rcsdk.payload

import com.galbedex.rcsdk.PayloadManager
import com.galbedex.rcsdk.StandIn
import com.galbedex.rcsdk.waitUntil
import com.galbedex.rcsdk.aicamera.AiCamController
import com.galbedex.rcsdk.aicamera.AiCameraCmd
import com.galbedex.rcsdk.aicamera.AiCameraCmdParser
import com.galbedex.rcsdk.async.CrcUtil
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.DisconnectException
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.payload.C12AI
import com.galbedex.rcsdk.common.payload.PayloadType
import com.galbedex.rcsdk.common.payload.SkyAiCamMsgListener
import com.galbedex.rcsdk.common.payload.TrackStatus
import com.galbedex.rcsdk.common.payload.VideoBLC
import com.galbedex.rcsdk.common.payload.VideoBLCBMBStatus
import com.galbedex.rcsdk.common.payload.VideoStreamType
import com.galbedex.rcsdk.internal.payload.SKYAIISPParameter
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class C12AITest {
    /** Each report as "status type x0..y1 gimbalRow..rawY1", the listener's order. */
    private val reports = CopyOnWriteArrayList<String>()
    /**
     * Joins the flag, the stream type and eight numbers, from x0 through rawX0. qua and rawY0 to
     * rawY1 are left out of the string.
     */
    private val listener = object : SkyAiCamMsgListener {
        override fun onSkyAiCamTarget(
            flag: TrackStatus, videoType: VideoStreamType, qua: Int, x0: Int, y0: Int, x1: Int, y1: Int,
            gimbalRow: Int, gimbalPitch: Int, gimbalYaw: Int, rawX0: Int, rawY0: Int, rawX1: Int, rawY1: Int
        ) {
            reports.add("$flag $videoType " + listOf(x0, y0, x1, y1, gimbalRow, gimbalPitch, gimbalYaw, rawX0).joinToString(" "))
        }
    }

    /**
     * The assert after waitUntil fails with the collected reports in its message if the report
     * never came.
     */
    private fun awaitReport(text: String) {
        waitUntil { text in reports }
        assertTrue("$text in $reports", reports.contains(text))
    }

    @After
    fun tearDown() = PayloadManager.disconnectAllPayload()

    @Test
    fun tracksATargetAndKeepsTheIspBlock() = StandIn("c12ai.py", "17102").use { s ->
        val camera: C12AI = connected(PayloadManager.getUDPPayload(PayloadType.C12AI, 17101, "127.0.0.1", 17102))
        camera.addOnSkyAiCamMsgListener(listener)
        // Corners (100,200) and (300,400) give centre (200,300) and size 200 by 200 in the
        // expected report.
        assertEquals("ok", done { camera.setTarget(VideoStreamType.Thermal, 100, 200, 300, 400, it) })
        // centre, size, top corner, far corner of the box the camera tracks
        awaitReport("Tracking Thermal 200 300 200 200 100 200 300 400")
        // The box shifts by 10 in x and -20 in y. The centre becomes (210,280) and the corners
        // (110,180) and (310,380), while the size stays 200 by 200.
        s.send("move 10 -20")
        awaitReport("Tracking Thermal 210 280 200 200 110 180 310 380")
        assertEquals("ok", done { camera.stopTracking(it) })
        // The stop report carries the last tracked box.
        awaitReport("Stop Thermal 210 280 200 200 110 180 310 380")
        // The 300 ms pause lets any report already on its way arrive. The test then expects no new
        // report during the next 500 ms.
        Thread.sleep(300)
        val count = reports.size
        Thread.sleep(500)
        assertEquals(count, reports.size)

        assertEquals("ok", done { camera.setVideoBLC(VideoBLC(VideoBLC.Area.LEFT, 30), it) })
        assertEquals("ok", done { camera.setVideoBMB(40, it) })
        assertEquals("ok", done { camera.setEnableVideoBLCOrBMB(VideoBLCBMBStatus.BMB, it) })
        assertEquals("ok", done { camera.setDistortionCorrection(55, it) })
        assertEquals("ok", done { camera.setEnableDistortionCorrection(true, it) })
        // Each setter is expected to keep what the earlier ones wrote, so the peer logs 30, 40 and
        // 55 in one block.
        s.await("isp [0, 3, 30, 1, 40, 1, 55]")
        assertEquals(VideoBLC(VideoBLC.Area.LEFT, 30), value { camera.getVideoBLC(it) })
        assertEquals(40, value { camera.getVideoBMB(it) })
        assertEquals(VideoBLCBMBStatus.BMB, value { camera.getEnableVideoBLCOrBMB(it) })
        assertEquals(55, value { camera.getDistortionCorrection(it) })
        assertEquals(true, value { camera.getEnableDistortionCorrection(it) })
    }

    @Test
    fun framesCarryTheModbusCrcAndTheParserKeepsOnlyWholeGoodFrames() {
        // 0x4B37 is the standard check value of CRC-16/MODBUS for "123456789". The mask keeps the
        // low 16 bits of crc16's result.
        assertEquals(0x4B37, CrcUtil.crc16("123456789".toByteArray()).toInt() and 0xFFFF)
        // The expected frame is 19 bytes long. It has two header bytes, then five bytes ending
        // with funCmd 1 at index 6, then the nine payload bytes at 7 to 15, then the CRC of bytes
        // 0 to 15 with the low byte first, and finally a closing byte.
        val bytes = AiCameraCmd(0, 9, 1, byteArrayOf(0, 100, 0, 200.toByte(), 0, 44, 1, 144.toByte(), 1)).toBytes()
        val crc = CrcUtil.crc16(bytes.copyOf(16)).toInt()
        assertArrayEquals(
            byteArrayOf(0xAA.toByte(), 0xA5.toByte(), 9, 0, 0, 0, 1, 0, 100, 0, 200.toByte(), 0, 44, 1, 144.toByte(), 1,
                crc.toByte(), (crc shr 8).toByte(), 0xCD.toByte()), bytes
        )
        // Byte 9 lies inside the CRC's range, so the changed copy no longer matches its CRC.
        val bad = bytes.clone().also { it[9] = 7 }
        val parser = AiCameraCmdParser()
        // a frame with a bad CRC, then a good one: only the good one comes out
        val parsed = (bad + bytes).map { parser.parseByte(it.toInt()) }.filterNotNull()
        assertEquals(1, parsed.size)
        assertEquals(1, parsed[0].funCmd)
        assertArrayEquals(bytes.copyOfRange(7, 16), parsed[0].payload)
    }

    @Test
    fun controllerReadsShortReportsWholeAndFailsAtOnceWhenDisconnected() {
        var connected = true
        val sent = CopyOnWriteArrayList<ByteArray>()
        val controller = object : AiCamController() {
            override fun writeData(cmd: ByteArray) { sent.add(cmd) }
            override fun isConnected() = connected
        }
        controller.onSkyAiCamMsgListener = listener
        // a 19-byte report carries the box without the rotations
        val box = intArrayOf(5, 6, 7, 8, 1, 2, 9, 300).flatMap { listOf(it.toByte(), (it shr 8).toByte()) }
        controller.receiveData(AiCameraCmd(3, 19, 2, byteArrayOf(1, 0, 0) + box).toBytes())
        // The check runs without waiting, so the report is expected to reach the listener before
        // receiveData returns.
        assertEquals(listOf("Tracking Visible 5 6 7 8 1 2 9 300"), reports)
        connected = false
        // While isConnected is false, the callback gets DisconnectException and nothing reaches
        // writeData.
        assertTrue(done { controller.stopTracking(it) } is DisconnectException)
        assertTrue(sent.isEmpty())
        // a request of another funCmd goes out while an unanswered one is in flight
        connected = true
        // A null callback is accepted. The stop request is never answered, yet the ISP request
        // that follows is expected to be written within 1000 ms.
        controller.stopTracking(null)
        waitUntil(1000) { sent.size == 1 }
        controller.getISPParameter(object : CompletionCallbackWith<SKYAIISPParameter> {
            override fun onSuccess(p: SKYAIISPParameter?) {}
            override fun onFailure(e: SkyException?) {}
        })
        assertTrue(waitUntil(1000) { sent.size == 2 })
    }
}
