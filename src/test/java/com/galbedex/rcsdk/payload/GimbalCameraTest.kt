/*
 * Tests the gimbal cameras and gimbal-only payloads against payloads.py, run in its UDP or TCP
 * gimbal mode for the given model. Camera settings are written and read back. Gimbal moves are
 * checked through the frames the peer logs, and model and version queries through its replies. The
 * tests also cover rejected arguments, a timeout while the peer is paused, and DisconnectException
 * after the peer has closed. The last test keeps a C20 gimbal connected while a C10Pro gimbal
 * connects on other ports.
 */
package com.galbedex.rcsdk.payload

import com.galbedex.rcsdk.PayloadManager
import com.galbedex.rcsdk.StandIn
import com.galbedex.rcsdk.waitUntil
import com.galbedex.rcsdk.common.error.DisconnectException
import com.galbedex.rcsdk.common.error.InvalidArgumentExecption
import com.galbedex.rcsdk.common.error.TimeoutException
import com.galbedex.rcsdk.common.payload.AKey
import com.galbedex.rcsdk.common.payload.C10
import com.galbedex.rcsdk.common.payload.C10Pro
import com.galbedex.rcsdk.common.payload.C10ProGimbal
import com.galbedex.rcsdk.common.payload.C12
import com.galbedex.rcsdk.common.payload.C20Gimbal
import com.galbedex.rcsdk.common.payload.PayloadType
import com.galbedex.rcsdk.common.payload.Resolution
import com.galbedex.rcsdk.common.payload.SDCardCapacity
import com.galbedex.rcsdk.common.payload.ThermalPalette
import com.galbedex.rcsdk.common.payload.VideoConfig
import com.galbedex.rcsdk.common.payload.VideoEffectConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GimbalCameraTest {
    @After
    fun tearDown() = PayloadManager.disconnectAllPayload()

    @Test
    fun c12OverUdp() = StandIn("payloads.py", "gimbal-udp", "17002", "C12").use { s ->
        val c12: C12 = connected(PayloadManager.getUDPPayload(PayloadType.C12, 17001, "127.0.0.1", 17002))
        assertEquals("ok", done { c12.takePicture(it) })
        assertEquals("ok", done { c12.startRecordVideo(it) })
        assertEquals(true, value { c12.getRecordVideoState(it) })
        assertEquals("ok", done { c12.stopRecordVideo(it) })
        assertEquals(false, value { c12.getRecordVideoState(it) })
        assertEquals("ok", done { c12.setResolution(Resolution.R_4K, it) })
        assertEquals(Resolution.R_4K, value { c12.getResolution(it) })
        assertEquals("ok", done { c12.setThermalPalette(ThermalPalette.IRONBOW, it) })
        assertEquals(ThermalPalette.IRONBOW, value { c12.getThermalPalette(it) })
        assertEquals("ok", done { c12.setZoomRatios(3, it) })
        assertEquals(3, value { c12.getZoomRatios(it) })
        // The values 0x80 and 0x81 check that settings above 127 come back unchanged.
        val effect = VideoEffectConfig(12, 10, 0x80, 0x40, 0x7F, 0x81, 0x10)
        assertEquals("ok", done { c12.setVideoEffectConfig(effect, it) })
        assertEquals(effect, value { c12.getVideoEffectConfig(it) })
        assertEquals(SDCardCapacity(0x3B9AC, 0x0F424), value { c12.getSDCardCapacity(it) })
        assertEquals("1.0.3", value { c12.getCameraVersion(it) })
        assertEquals("ok", done { c12.reboot(it) })
        s.await("camera reboots")
        // The first awaited frame is the same one controlYaw(2f) writes in PayloadRulesTest.
        c12.controlYaw(2f)
        c12.gotoYawPitch(45f, -20f)
        s.await("#TPUG2wGSY1464 cs ok")
        s.await("#TPUGCwGAM119410F8301064 cs ok")
        assertEquals("C12", value { c12.getModel(it) })
        assertEquals("1.2", value { c12.getGimbalVersion(it) })
        // A zoom of 9 and the UNKNOWN palette are rejected, where 3 and IRONBOW were accepted.
        assertTrue(done { c12.setZoomRatios(9, it) } is InvalidArgumentExecption)
        assertTrue(done { c12.setThermalPalette(ThermalPalette.UNKNOWN, it) } is InvalidArgumentExecption)
        s.pause(true)
        // value waits at most 8 s. A TimeoutException here therefore means the payload gives up
        // sooner than that.
        assertTrue(value { c12.getModel(it) } is TimeoutException)
        s.pause(false)
    }

    @Test
    fun c10OverTcp() {
        // The peer is opened outside use, so the payload connects first and use then closes the
        // peer before the disconnect checks.
        val s = StandIn("payloads.py", "gimbal-tcp", "17003", "C10")
        val c10: C10 = connected(PayloadManager.getTCPPayload(PayloadType.C10, "127.0.0.1", 17003))
        s.use {
            assertEquals("ok", done { c10.takePicture(it) })
            assertEquals("ok", done { c10.startRecordVideo(it) })
            assertEquals(true, value { c10.getRecordVideoState(it) })
            val config = VideoConfig(true, false, 30, 60, 4000)
            assertEquals("ok", done { c10.setVideoConfig(config, it) })
            assertEquals(config, value { c10.getVideoConfig(it) })
            assertEquals("1.0.3", value { c10.getCameraVersion(it) })
            c10.controlPitch(-3f)
            s.await("#TPUG2wGSPE26D cs ok")
            assertEquals("C10", value { c10.getModel(it) })
            assertEquals("1.2", value { c10.getGimbalVersion(it) })
        }
        // After the peer has closed, the TCP link is expected to drop. A request then fails with
        // DisconnectException rather than a timeout.
        waitUntil { !c10.isConnected() }
        assertTrue(value { c10.getCameraVersion(it) } is DisconnectException)
    }

    @Test
    fun c10ProKeepsLedAndOsd() = StandIn("payloads.py", "gimbal-udp", "17005", "C10Pro").use {
        val c10Pro: C10Pro = connected(PayloadManager.getUDPPayload(PayloadType.C10PRO, 17004, "127.0.0.1", 17005))
        assertEquals("ok", done { c10Pro.setLed(true, it) })
        assertEquals("ok", done { c10Pro.setOSD(true, it) })
        // Turning the LED off must leave OSD on, which the getter below checks.
        assertEquals("ok", done { c10Pro.setLed(false, it) })
        assertEquals(false, value { c10Pro.getLed(it) })
        assertEquals(true, value { c10Pro.getOSD(it) })
    }

    @Test
    fun gimbalOnlyPayloadsTurnAndC20GimbalSwitchesItsLed() = StandIn("payloads.py", "gimbal-tcp", "17007", "C20").use { s ->
        val c20: C20Gimbal = connected(PayloadManager.getTCPPayload(PayloadType.C20_GIMBAL, "127.0.0.1", 17007))
        c20.toggleLED(true)
        c20.akey(AKey.MID)
        s.await("state LED 1")
        s.await("#TPUG2wPTZ056F cs ok")
        assertEquals("C20", value { c20.getModel(it) })
        // A second peer and payload on other ports run while the C20 gimbal stays connected.
        StandIn("payloads.py", "gimbal-udp", "17009", "C10Pro").use { g ->
            val gimbal: C10ProGimbal = connected(PayloadManager.getUDPPayload(PayloadType.C10PRO_GIMBAL, 17008, "127.0.0.1", 17009))
            gimbal.gotoYaw(45f)
            // gotoYaw(45f) on this gimbal is expected to write the same frame as C12's
            // gotoYaw(45f) in PayloadRulesTest.
            g.await("#TPUG6wGAY11941021 cs ok")
            assertEquals("C10Pro", value { gimbal.getModel(it) })
        }
    }
}
