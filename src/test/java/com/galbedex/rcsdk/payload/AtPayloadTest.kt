package com.galbedex.rcsdk.payload

import com.galbedex.rcsdk.PayloadManager
import com.galbedex.rcsdk.StandIn
import com.galbedex.rcsdk.common.error.DisconnectException
import com.galbedex.rcsdk.common.error.TimeoutException
import com.galbedex.rcsdk.common.payload.AKey
import com.galbedex.rcsdk.common.payload.C10ProCamera
import com.galbedex.rcsdk.common.payload.DualAxisGimbalCamera
import com.galbedex.rcsdk.common.payload.FlipMode
import com.galbedex.rcsdk.common.payload.PayloadType
import com.galbedex.rcsdk.common.payload.T31EncodingFormat
import com.galbedex.rcsdk.common.payload.T31NetConfig
import com.galbedex.rcsdk.common.payload.T31Resolution
import com.galbedex.rcsdk.common.payload.T31VideoConfig
import com.galbedex.rcsdk.common.payload.ThreeBodyCamera
import com.galbedex.rcsdk.common.payload.ThreeBodyCamera2
import com.galbedex.rcsdk.common.payload.YunZhiHangar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.io.path.createTempDirectory

@RunWith(RobolectricTestRunner::class)
class AtPayloadTest {
    private val dir = createTempDirectory("payload").toFile().apply { deleteOnExit() }

    @After
    fun tearDown() = PayloadManager.disconnectAllPayload()

    @Test
    fun t31CameraKeepsVideoConfigLedAndNetwork() = StandIn("payloads.py", "t31", "17012").use { s ->
        val camera: C10ProCamera = connected(PayloadManager.getUDPPayload(PayloadType.C10PRO_CAMERA, 17011, "127.0.0.1", 17012))
        val config = T31VideoConfig(T31Resolution.VIDEO_640x360, T31EncodingFormat.H265, 20, 1500, 20, FlipMode.Horizontal)
        assertEquals("ok", done { camera.setVideoConfig(config, it) })
        // The config read back must equal, field by field, the one just set.
        assertEquals(config, value { camera.getVideoConfig(it) })
        assertEquals("ok", done { camera.setLED(true, it) })
        assertEquals(true, value { camera.getLED(it) })
        assertEquals("ok", done { camera.setNetConfig(T31NetConfig("10.0.0.8", "10.0.0.1"), it) })
        s.await("state NET -a10.0.0.8 -g10.0.0.1")
        assertEquals("1.0.3", value { camera.getVersion(it) })
        s.pause(true)
        assertTrue(value { camera.getVersion(it) } is TimeoutException)
        s.pause(false)
    }

    @Test
    fun atCamerasTakeTheirLines() {
        StandIn("payloads.py", "atcam-serial", "$dir/three").use { s ->
            val camera: ThreeBodyCamera = connected(PayloadManager.getSerialPortPayload(PayloadType.THREE_BODY_CAMERA, "$dir/three", 115200))
            camera.snapshot()
            camera.toggleLED(true)
            s.await("state LED -e1")
            s.await("line AT+AZ -p2")
        }
        StandIn("payloads.py", "atcam-serial", "$dir/dual").use { s ->
            val camera: DualAxisGimbalCamera = connected(PayloadManager.getSerialPortPayload(PayloadType.DUAL_AXIS_GIMBAL_CAMERA, "$dir/dual", 115200))
            // toggleReCord reports its result directly as a boolean.
            assertTrue(camera.toggleReCord())
            camera.akey(AKey.TOP)
            s.await("state AZ -p0")
            s.await("state ANGLE -P180")
        }
        StandIn("payloads.py", "atcam-tcp", "17013").use { s ->
            val camera: ThreeBodyCamera2 = connected(PayloadManager.getTCPPayload(PayloadType.THREE_BODY_CAMERA2, "127.0.0.1", 17013))
            camera.toggleLED(true)
            s.await("state LED -e1")
        }
    }

    @Test
    fun hangarReadsWindAndRainAndClearsTheGauge() {
        val path = "$dir/hangar"
        val hangar = StandIn("payloads.py", "hangar", path).use { s ->
            val hangar: YunZhiHangar = connected(PayloadManager.getSerialPortPayload(PayloadType.YUNZHI, path, 9600))
            assertEquals(3.5f, value { hangar.getWindSpeed(it) })
            assertEquals(12.5f, value { hangar.getRainfall(it) })
            assertEquals("ok", done { hangar.clearRainfall(it) })
            // After the clear, the rain gauge reads 0.
            assertEquals(0f, value { hangar.getRainfall(it) })
            hangar.platformRise()
            s.await("platform rise")
            hangar
        }
        PayloadManager.disconnectPayload(hangar)
        // After disconnectPayload, a request fails through its callback with DisconnectException.
        assertTrue(value { hangar.getWindSpeed(it) } is DisconnectException)
    }
}
