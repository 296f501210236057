/*
 * Drives RCSDKManager through connect and disconnect for several phone models and checks the
 * callbacks it records in calls; the model is chosen with ShadowBuild before initSDK. Most tests
 * run a StandIn of rc_device.py for the model and wait for the lines it prints, which show which
 * peer got which bytes. connect() must call setModel, initSDK, setConfig and connectToRC in that
 * order. tearDown disconnects, resets the config and clears InternalKey.onlyAirLink, so no test
 * inherits another's addresses or link mode. The last test checks when RcConstants' resolve
 * functions pick up settings.
 */
package com.galbedex.rcsdk

import com.galbedex.rcsdk.airlink.LinkType
import com.galbedex.rcsdk.async.ListenerRegistry
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.common.SDKConfig
import com.galbedex.rcsdk.common.callback.KeyListener
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.internal.InternalKey
import com.galbedex.rcsdk.key.AirLinkKey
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
import java.net.DatagramSocket
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

/** Connect and disconnect per model against the device stand-in, and the rules the connect rests on. */
@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    /**
     * Callbacks in arrival order; the callbacks add to this list while the test thread polls it,
     * hence CopyOnWriteArrayList.
     */
    private val calls = CopyOnWriteArrayList<String>()
    private val callback = object : SDKManagerCallBack {
        override fun onRcConnected() { calls.add("connected") }
        override fun onRcConnectFail(e: SkyException?) { calls.add("fail") }
        override fun onRcDisconnect() { calls.add("disconnect") }
    }

    /** The stand-in's namespace addresses, as an app sets them. */
    private val standInConfig = SDKConfig().apply {
        h12ProAirLinkSkyIP = "10.88.0.10"; h12ProAirLinkRCIP = "10.88.0.11"
        h20AirLinkRCIP = "10.88.0.66"; h20AirLinkSkyIP = "10.88.0.101"
        h30AirLinkRCIP = "10.88.0.66"; h30AirLinkSkyIP = "10.88.0.10"; h30AirLinkSkyMCUIP = "10.88.0.101"
    }

    /**
     * The addresses are resolved only at connectToRC, as the last test shows, so setConfig must
     * come before it.
     */
    private fun connect(model: String, config: SDKConfig = standInConfig) {
        ShadowBuild.setModel(model)
        RCSDKManager.initSDK(RuntimeEnvironment.getApplication(), callback)
        RCSDKManager.setConfig(config)
        RCSDKManager.connectToRC()
    }

    /**
     * Polls for up to millis; false means the callback never came, which the negative tests assert
     * after 1500 ms.
     */
    private fun awaitCall(call: String, millis: Long = 5000): Boolean = waitUntil(millis) { call in calls }

    private fun disconnects() {
        RCSDKManager.disconnectRC()
        assertTrue(awaitCall("disconnect"))
        // Checks the whole history, so a fail or a repeated connect anywhere in the test also
        // fails here.
        assertEquals(listOf("connected", "disconnect"), calls)
    }

    @After
    fun tearDown() {
        // Runs even when the test has already disconnected; a second disconnectRC is expected to
        // do nothing.
        RCSDKManager.disconnectRC()
        RCSDKManager.setConfig(SDKConfig())
        InternalKey.onlyAirLink = false
    }

    @Test
    fun connectsH12ProToItsAirLinkPeers() = StandIn("rc_device.py", "H12Pro").use { s ->
        connect("h12pro")
        assertTrue(awaitCall("connected"))
        // One send for each air-link type; the two awaits check that each peer got its own copy.
        ListenerRegistry.activeLink?.sendData(LinkType.AIRLINK_SKY, "AT+INFO".toByteArray())
        ListenerRegistry.activeLink?.sendData(LinkType.AIRLINK_RC, "AT+INFO".toByteArray())
        s.await("sky: got AT+INFO")
        s.await("rc-module: got AT+INFO")
        disconnects()
    }

    @Test
    fun connectsG12AndStartsItsAirLink() = StandIn("rc_device.py", "G12").use {
        val signals = CopyOnWriteArrayList<Int>()
        connect("G12")
        assertTrue(awaitCall("connected"))
        // The AR8030's poll reports CMD_AIRLINK_1V1INFO, which the signal key turns into a level.
        val listener = KeyListener<Int> { _, new -> if (new != null) signals.add(new) }
        KeyManager.listen(AirLinkKey.KeySignalQuality, listener)
        // The result is ignored; the assert below prints the collected levels if none was
        // positive.
        waitUntil { signals.any { it > 0 } }
        KeyManager.cancelListen(listener)
        assertTrue(signals.toString(), signals.any { it > 0 })
        disconnects()
    }

    @Test
    fun connectsH16OnTheVideoModuleOnly() {
        // The RC link is an Android LocalSocket, which Robolectric cannot open.
        InternalKey.onlyAirLink = true
        // Counts live threads named RCCmdDecoder.
        fun decoders() = Thread.getAllStackTraces().keys.count { it.name == "RCCmdDecoder" }
        // Taken before connecting, so decoder threads left over from earlier tests do not fail the
        // final check.
        val before = decoders()
        connect("song")
        assertTrue(awaitCall("connected"))
        disconnects()
        // The RC session that the connect started ends with the disconnect.
        assertTrue(waitUntil(1000) { decoders() <= before })
    }

    @Test
    fun connectsH20AndItsAtLinks() = StandIn("rc_device.py", "H20").use { s ->
        connect("H20")
        assertTrue(awaitCall("connected"))
        // Both AT peers must get their setup commands during the connect, not only the main link.
        s.await("at-rc2: got at^dapr=1")
        s.await("at-sky: got AT+AUTH=")
        disconnects()
    }

    @Test
    fun connectsH30AndItsAtLinks() = StandIn("rc_device.py", "H30").use { s ->
        connect("H30")
        assertTrue(awaitCall("connected"))
        s.await("at-rc2: got at^dlks=1")
        s.await("at-sky2: got at^drpr=1")
        // On H30, AIRLINK_SKY reaches the sky MCU peer and AIRLINK_SKY2 the second sky AT peer.
        ListenerRegistry.activeLink?.sendData(LinkType.AIRLINK_SKY, "ping".toByteArray())
        s.await("sky-mcu: got ping")
        ListenerRegistry.activeLink?.sendData(LinkType.AIRLINK_SKY2, "AT+INFO".toByteArray())
        s.await("at-sky2: got AT+INFO")
        disconnects()
    }

    @Test
    fun h30WaitsForItsAirLinkSerialPort() = StandIn("rc_device.py", "H30").use {
        val msm2 = File("/dev/ttyMSM2").toPath()
        // The link's target is kept so that the same link can be restored later.
        val pty = Files.readSymbolicLink(msm2)
        Files.delete(msm2)
        connect("H30")
        // While the port is missing there is no onRcConnected; once it is back, the same connect
        // succeeds without a second connectToRC.
        assertFalse(awaitCall("connected", 1500))
        Files.createSymbolicLink(msm2, pty)
        assertTrue(awaitCall("connected"))
    }

    @Test
    fun h30DoesNotConnectWithoutItsDevice() {
        File("/dev/ttyMSM1").delete()
        File("/dev/ttyMSM2").delete()
        connect("H30")
        assertFalse(awaitCall("connected", 1500))
        RCSDKManager.disconnectRC()
        // Neither fail nor disconnect is expected: an H30 connect that never succeeded ends
        // without any callback.
        assertEquals(emptyList<String>(), calls)
    }

    @Test
    fun h12ProWaitsForItsAirLinkPort() = StandIn("rc_device.py", "H12Pro").use {
        // Holds the H12Pro air-link bind port until close(), so the connect can only bind after
        // that.
        val taken = DatagramSocket(RcConstants.h12ProAirLinkBindPort)
        connect("h12pro")
        assertFalse(awaitCall("connected", 1500))
        taken.close()
        assertTrue(awaitCall("connected"))
    }

    @Test
    fun h20ConnectsWithoutItsAtPeers() = StandIn("rc_device.py", "H20").use {
        connect("H20", SDKConfig().apply { h20AirLinkRCIP = "127.0.0.3"; h20AirLinkSkyIP = "127.0.0.3" })
        assertTrue(awaitCall("connected"))
    }

    @Test
    fun addressSettingsApplyAtConnectAndFallBackToTheDefaults() {
        fun resolved() = listOf(
            RcConstants.resolveRcIp(), RcConstants.resolveSkyIp(), RcConstants.resolveSkyMcuIp(),
            RcConstants.resolveH12ProSkyIp(), RcConstants.resolveH12ProRcIp(),
            RcConstants.resolveH20RcIp(), RcConstants.resolveH20SkyIp()
        )
        val defaults = listOf(
            "192.168.144.66", "192.168.144.10", "192.168.144.101",
            "192.168.144.10", "192.168.144.11", "192.168.144.66", "192.168.144.101"
        )
        // Only h12ProAirLinkRCIP and h20AirLinkSkyIP are expected to change the resolved list.
        val config = SDKConfig().apply { h30AirLinkRCIP = ""; h12ProAirLinkRCIP = "10.0.0.2"; h20AirLinkSkyIP = "10.0.0.3" }
        connect("phone", SDKConfig())
        assertEquals(defaults, resolved())
        // setConfig alone changes nothing; the assert below still sees the defaults.
        RCSDKManager.setConfig(config)
        assertEquals(defaults, resolved())
        RCSDKManager.connectToRC()
        // A change made to the config object after connectToRC is not seen: index 6 still resolves
        // to 10.0.0.3.
        config.h20AirLinkSkyIP = "10.0.0.4"
        // Index 4 is resolveH12ProRcIp and index 6 is resolveH20SkyIp, the two settings given
        // above.
        val expected = defaults.toMutableList().apply { this[4] = "10.0.0.2"; this[6] = "10.0.0.3" }
        assertEquals(expected, resolved())
    }
}
