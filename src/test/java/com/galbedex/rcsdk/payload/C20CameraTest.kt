/*
 * Tests C20Camera over TCP against the c20_camera.py peer. The first test runs every setter with
 * its getter and checks that the values survive together. It also sets the clock, zooms, takes a
 * photo, records video and reads the version, checking what the peer logs. The second test
 * installs a PayloadInterceptor that records each frame and can answer it through onReadData. It
 * checks that a setter reads the block, changes one field and writes the whole block back. It also
 * checks that a short reply or a bad argument stops a setter before anything is written, and that
 * requests fail once the peer has closed.
 */
package com.galbedex.rcsdk.payload

import com.galbedex.rcsdk.PayloadManager
import com.galbedex.rcsdk.StandIn
import com.galbedex.rcsdk.common.error.DataAbortException
import com.galbedex.rcsdk.common.error.DisconnectException
import com.galbedex.rcsdk.common.error.InvalidArgumentExecption
import com.galbedex.rcsdk.common.error.TimeoutException
import com.galbedex.rcsdk.common.payload.C20Camera
import com.galbedex.rcsdk.common.payload.C20DayNightMode
import com.galbedex.rcsdk.common.payload.C20EncodingFormat
import com.galbedex.rcsdk.common.payload.C20ImageFormat
import com.galbedex.rcsdk.common.payload.C20OSDMode
import com.galbedex.rcsdk.common.payload.C20Resolution
import com.galbedex.rcsdk.common.payload.C20SerialPortBaudRate
import com.galbedex.rcsdk.common.payload.C20WideDynamicMode
import com.galbedex.rcsdk.common.payload.FlipMode
import com.galbedex.rcsdk.common.payload.PayloadInterceptor
import com.galbedex.rcsdk.common.payload.PayloadType
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class C20CameraTest {
    /**
     * connected() starts the TCP link and waits until it is up, so the tests begin on an open
     * link.
     */
    private fun camera(): C20Camera = connected(PayloadManager.getTCPPayload(PayloadType.C20_CAMERA, "127.0.0.1", 17103))

    /**
     * Six zero bytes come first, then c1, c2, a zero and the data length, then the data. Each Int
     * is cut to a byte, so 128 goes in as -128.
     */
    private fun frame(c1: Int, c2: Int, vararg data: Int) =
        ByteArray(6) + byteArrayOf(c1.toByte(), c2.toByte(), 0, data.size.toByte()) + data.map { it.toByte() }

    @After
    fun tearDown() = PayloadManager.disconnectAllPayload()

    @Test
    fun c20OverTcp() = StandIn("c20_camera.py", "17103").use { s ->
        val camera = camera()
        // All setters run before any getter. Each getter below is therefore expected to return its
        // own value after later setters have written.
        assertEquals("ok", done { camera.setResolution(C20Resolution.R_4K, it) })
        assertEquals("ok", done { camera.setGOP(50, it) })
        assertEquals("ok", done { camera.setFrameRate(25, it) })
        assertEquals("ok", done { camera.setBitrate(5000, it) })
        assertEquals("ok", done { camera.setEncodingFormat(C20EncodingFormat.H265, it) })
        assertEquals("ok", done { camera.setFlip(FlipMode.Vertical, it) })
        assertEquals("ok", done { camera.setDayNightMode(C20DayNightMode.Night, it) })
        assertEquals("ok", done { camera.setBrightness(77, it) })
        assertEquals("ok", done { camera.setExposure(99, it) })
        assertEquals("ok", done { camera.setImageFormat(C20ImageFormat.NTSC, it) })
        assertEquals("ok", done { camera.setWideDynamicMode(C20WideDynamicMode.ON, it) })
        assertEquals("ok", done { camera.setWideDynamicRange(80, it) })
        assertEquals("ok", done { camera.setOSD(C20OSDMode(false, true), it) })
        assertEquals("ok", done { camera.setTTBaudRate(C20SerialPortBaudRate.B115200, it) })
        assertEquals(C20Resolution.R_4K, value { camera.getResolution(it) })
        assertEquals(50, value { camera.getGOP(it) })
        assertEquals(25, value { camera.getFrameRate(it) })
        assertEquals(5000, value { camera.getBitrate(it) })
        assertEquals(C20EncodingFormat.H265, value { camera.getEncodingFormat(it) })
        assertEquals(FlipMode.Vertical, value { camera.getFlip(it) })
        assertEquals(C20DayNightMode.Night, value { camera.getDayNightMode(it) })
        assertEquals(77, value { camera.getBrightness(it) })
        assertEquals(99, value { camera.getExposure(it) })
        assertEquals(C20ImageFormat.NTSC, value { camera.getImageFormat(it) })
        assertEquals(C20WideDynamicMode.ON, value { camera.getWideDynamicMode(it) })
        assertEquals(80, value { camera.getWideDynamicRange(it) })
        assertEquals(C20OSDMode(false, true), value { camera.getOSD(it) })
        assertEquals(C20SerialPortBaudRate.B115200, value { camera.getTTBaudRate(it) })

        // Calendar.getInstance works in the default time zone, and set leaves the current
        // milliseconds in place. The peer's log has only whole seconds.
        val time = Calendar.getInstance().apply { set(2024, Calendar.JUNE, 5, 7, 8, 9) }.timeInMillis
        assertEquals("ok", done { camera.setTime(time, it) })
        s.await("time 2024-06-05 07:08:09")
        assertEquals("ok", done { camera.startZoomIn(it) })
        Thread.sleep(500)
        assertEquals("ok", done { camera.stopZoomOrFucus(it) })
        // A failure or timeout here gives a non-Int, and the cast fails the test.
        assertTrue(value { camera.getZoom(it) } as Int > 1)
        assertEquals("ok", done { camera.takePicture(it) })
        s.await("photo 1")
        assertEquals("ok", done { camera.startRecordVideo(it) })
        s.await("recording on")
        assertEquals("ok", done { camera.stopRecordVideo(it) })
        s.await("recording off")
        // The version bytes are decoded with the platform's default charset.
        assertEquals("C20 V1.0.3", String(value { camera.getVersion(it) } as ByteArray))
    }

    @Test
    fun settersRewriteTheWholeBlockAndFailWithoutSending() = StandIn("c20_camera.py", "17103").use { s ->
        val camera = camera()
        // Waiting for those automatic requests before the interceptor is installed keeps them out
        // of sent.
        s.await("recv 33 55") // what the camera sends by itself on connect: the clock, then the state poll
        val sent = CopyOnWriteArrayList<ByteArray>()
        var shortReply = false
        // With shortReply false, the frame still reaches the peer, which answers setSharpness.
        // With it true, the only answer is the one fed from the thread below.
        camera.payloadInterceptor = object : PayloadInterceptor {
            override fun interceptWriteData(data: ByteArray): Boolean {
                sent.add(data)
                // answers the image block's get with a block of 3 bytes instead of 10
                if (shortReply) Thread { camera.onReadData(frame(0x11, 0x05, 1, 2, 3)) }.start()
                return shortReply
            }
        }
        // setSharpness sends an empty 0x11/0x05 get, then a 0x11/0x85 frame with the whole 10-byte
        // block. In that block 33 sits at index 5, and the other bytes come from the peer's reply.
        assertEquals("ok", done { camera.setSharpness(33, it) })
        assertEquals(
            listOf(frame(0x11, 0x05), frame(0x11, 0x85, 0, 0, 128, 128, 128, 33, 128, 0, 0, 50)).map { it.toList() },
            sent.map { it.toList() })

        sent.clear()
        shortReply = true
        // A 3-byte block instead of 10 gives DataAbortException, and no set frame follows the get.
        assertTrue(done { camera.setContrastRatio(5, it) } is DataAbortException)
        // GOP 0 and range 101 are rejected without any frame being written, while 50 and 80 were
        // accepted in the first test.
        assertTrue(done { camera.setGOP(0, it) } is InvalidArgumentExecption)
        assertTrue(done { camera.setWideDynamicRange(101, it) } is InvalidArgumentExecption)
        assertArrayEquals(frame(0x11, 0x05), sent.single())

        shortReply = false
        s.close()
        val error = value { camera.getGOP(it) }
        // The request may go out before or after the closed link is noticed, so either error is
        // accepted.
        assertTrue("$error", error is DisconnectException || error is TimeoutException)
    }
}
