/*
 * Drives RCSDKManager under Robolectric: each test sets the device model through ShadowBuild,
 * initializes the SDK with a callback that records every connect, fail and disconnect as a string,
 * and then polls that list with waitUntil. A StandIn program plays the remote controller, and it
 * is started before connectToRC when a test needs a live link. The tearDown hook disconnects after
 * every test, so the manager starts each test without a leftover connection. Other tests check the
 * model mapping in RCSDKUtils, that RcSession start and stop finish, and that
 * SerialPortCommManager shares one link among listeners with equal keys.
 */
package com.galbedex.rcsdk

import com.galbedex.rcsdk.async.RcSession
import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.connection.SerialPortCommManager
import com.galbedex.rcsdk.utils.RCSDKUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Callbacks arrive on SDK threads while the test thread reads, so a copy-on-write list is
     * used; a failure is stored as "fail" plus the exception message, or "fail null".
     */
    private val calls = CopyOnWriteArrayList<String>()
    private val callback = object : SDKManagerCallBack {
        override fun onRcConnected() { calls.add("connected") }
        override fun onRcConnectFail(e: SkyException?) { calls.add("fail ${e?.message}") }
        override fun onRcDisconnect() { calls.add("disconnect") }
    }

    /**
     * Sets the model string that RCSDKUtils.getDeviceType maps, then initializes the SDK with the
     * recording callback.
     */
    private fun start(model: String) {
        ShadowBuild.setModel(model)
        RCSDKManager.initSDK(RuntimeEnvironment.getApplication(), callback)
    }

    /**
     * Gives false instead of failing on timeout, so callers can assert that a call arrives (101)
     * or that it does not (143).
     */
    private fun awaitCall(call: String, millis: Long = 5000): Boolean = waitUntil(millis) { call in calls }

    @After
    fun tearDown() = RCSDKManager.disconnectRC()

    @Test
    fun connectsAndDisconnectsH12OnceEach() {
        StandIn("rc_device.py", "H12").use {
            start("H12")
            assertEquals(DeviceType.H12, RCSDKManager.getDeviceType())
            RCSDKManager.connectToRC()
            assertTrue(awaitCall("connected"))
            // A second connect while already connected must not add another "connected"; the 500
            // ms sleep at 105 lets any late duplicate land before the exact list check.
            RCSDKManager.connectToRC()
            RCSDKManager.disconnectRC()
            assertTrue(awaitCall("disconnect"))
            Thread.sleep(500)
            assertEquals(listOf("connected", "disconnect"), calls)
        }
    }

    @Test
    fun rcSessionStoppedAsSoonAsStartedEnds() {
        // disconnectRC stops the session; a stop that came before its decoder ran used to wait forever.
        val stopper = Thread { repeat(200) { RcSession().apply { start(); stop() } } }.apply { isDaemon = true; start() }
        // The join is bounded at 10 s; if any of the 200 stops hangs, the daemon thread is still
        // alive and the assertion fails instead of the test blocking.
        stopper.join(10000)
        assertFalse(stopper.isAlive)
    }

    @Test
    fun unknownModelFailsToConnect() {
        // "phone" matches no model, so the connect attempt is reported through onRcConnectFail
        // with the message checked here.
        start("phone")
        RCSDKManager.connectToRC()
        assertTrue(awaitCall("fail Not yet implemented"))
    }

    @Test
    fun mapsModelsCaseInsensitively() {
        // Matching ignores case ("h12", "H12Pro") but not extra characters: "H12 " with a trailing
        // space and the empty string both give UNKNOWN.
        val expected = mapOf(
            "song" to DeviceType.H16, "MSM8953 for arm64" to DeviceType.H12, "h12" to DeviceType.H12,
            "H12Pro" to DeviceType.H12Pro, "h20" to DeviceType.H20, "ec10" to DeviceType.H30,
            "h30" to DeviceType.H30, "g12" to DeviceType.G12, "H12 " to DeviceType.UNKNOWN, "" to DeviceType.UNKNOWN
        )
        for ((model, type) in expected) {
            ShadowBuild.setModel(model)
            // The model string is the assertion message, so a failure names the entry that broke.
            assertEquals(model, type, RCSDKUtils.getDeviceType())
        }
    }

    @Test
    fun retriesUntilTheDeviceAppears() {
        File("/dev/ttyHS1").delete()
        start("H12")
        RCSDKManager.connectToRC()
        assertTrue(!awaitCall("connected", 1000))
        StandIn("rc_device.py", "H12").use {
            assertTrue(awaitCall("connected"))
        }
    }

    @Test
    fun poolReplaysToLaterListenersAndRemovesEachDirectly() {
        StandIn("rc_device.py", "H12").use {
            val events = CopyOnWriteArrayList<String>()
            fun listener(name: String) = object : CommListener {
                override fun onConnectSuccess() { events.add("$name up") }
                override fun onConnectFail(e: SkyException?) { events.add("$name fail") }
                override fun onDisconnect() { events.add("$name down") }
                override fun onReadData(data: ByteArray?) {}
            }
            val first = listener("a")
            val second = listener("b")
            // Two keys are built separately from the same arguments; connecting the second one
            // reuses the open link, so listener b hears "up" at once.
            val key = SerialPortCommManager.newKey("/dev/ttyHS1", 921600)
            SerialPortCommManager.connect(key, first)
            val sameKey = SerialPortCommManager.newKey("/dev/ttyHS1", 921600)
            SerialPortCommManager.connect(sameKey, second)
            Thread.sleep(500)
            assertEquals(listOf("a up", "b up"), events.toList())
            assertTrue(SerialPortCommManager.isConnected(key))
            // Removing a listener reports its "down" at once, with no wait before 169, and leaves
            // only that key disconnected while the equal key still holds the link.
            SerialPortCommManager.removeListener(key, first)
            assertEquals("a down", events.last())
            assertTrue(!SerialPortCommManager.isConnected(key) && SerialPortCommManager.isConnected(sameKey))
            SerialPortCommManager.removeListener(sameKey, second)
            // After the last listener goes, its "down" can come later, so the test sleeps before
            // checking the full order.
            Thread.sleep(800)
            assertEquals(listOf("a up", "b up", "a down", "b down"), events.toList())
        }
    }
}
