/*
 * Reads and writes remote-controller settings through KeyManager against rc_device.py StandIn
 * processes for several models, and checks the request-queue rules of the keys. connect() sets the
 * Build model, can give the app another package name through a ContextWrapper, connects, and
 * blocks until onRcConnected. Each get, set or action returns a Call; the completion callback
 * releases its latch with the value, with null for a set or action that worked, or with the
 * SkyException. The queue tests pause the StandIn so that requests go unanswered, then count the
 * "rc: got" lines it printed.
 */
package com.galbedex.rcsdk

import android.content.ContextWrapper
import android.os.Looper
import com.galbedex.rcsdk.airlink.SlowRcLinkHandler
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.codec2.ControlModeCodec
import com.galbedex.rcsdk.common.SDKConfig
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.callback.KeyListener
import com.galbedex.rcsdk.common.error.NotSupportedException
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.error.TimeoutException
import com.galbedex.rcsdk.common.remotecontroller.ChannelSettings
import com.galbedex.rcsdk.common.remotecontroller.CoachMode
import com.galbedex.rcsdk.common.remotecontroller.CoachModeValue
import com.galbedex.rcsdk.common.remotecontroller.CoachSwitch
import com.galbedex.rcsdk.common.remotecontroller.ControlMode
import com.galbedex.rcsdk.common.remotecontroller.H12ChannelSettings
import com.galbedex.rcsdk.connection.UdpCommManager
import com.galbedex.rcsdk.internal.InternalKey
import com.galbedex.rcsdk.key.RemoteControllerKey
import com.galbedex.rcsdk.key.info.KeyInfo
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** RC settings through KeyManager against the device stand-in, and the queue rules the keys rest on. */
@RunWith(RobolectricTestRunner::class)
class RcKeysTest {
    private val rc = RemoteControllerKey

    private fun connect(model: String, packageName: String? = null) {
        val connected = CountDownLatch(1)
        val app = RuntimeEnvironment.getApplication()
        ShadowBuild.setModel(model)
        // Only getPackageName is overridden; the internal serial number test connects under a
        // second package name this way.
        RCSDKManager.initSDK(if (packageName == null) app else object : ContextWrapper(app) {
            override fun getPackageName() = packageName
        }, object : SDKManagerCallBack {
            override fun onRcConnected() = connected.countDown()
            override fun onRcConnectFail(e: SkyException?) {}
            override fun onRcDisconnect() {}
        })
        // The same H30 addresses are set whatever the model, so the H30 runs can reach their
        // peers.
        RCSDKManager.setConfig(SDKConfig().apply {
            h30AirLinkRCIP = "10.88.0.66"; h30AirLinkSkyIP = "10.88.0.10"; h30AirLinkSkyMCUIP = "10.88.0.101"
        })
        RCSDKManager.connectToRC()
        // Fails the test if onRcConnected does not come within 10 s.
        assertTrue(connected.await(10, TimeUnit.SECONDS))
    }

    /** Starts a get, a set or an action; result() waits for its answer: the value, null (done) or the error. */
    private class Call {
        val done = CountDownLatch(1)
        var value: Any? = null
        /**
         * Completion time in milliseconds; the queue tests compare it between calls to see whether
         * requests ran in turn or side by side.
         */
        var at = 0L
        /**
         * value and at are written before countDown, so the thread returning from await in
         * result() sees them.
         */
        fun end(v: Any?) { value = v; at = System.currentTimeMillis(); done.countDown() }
        fun result(): Any? {
            assertTrue(done.await(10, TimeUnit.SECONDS))
            return value
        }
    }

    private fun <T> get(key: KeyInfo<T>) = Call().also { c ->
        KeyManager.get(key, object : CompletionCallbackWith<T> {
            override fun onSuccess(t: T) = c.end(t)
            // The error becomes the value, so tests check the failure with an is test.
            override fun onFailure(error: SkyException) = c.end(error)
        })
    }

    /**
     * The callback gets null when the set works, or the error.
     */
    private fun <T> set(key: KeyInfo<T>, value: T) = Call().also { c -> KeyManager.set(key, value, CompletionCallback { c.end(it) }) }

    private fun <T> action(key: KeyInfo<T>) = Call().also { c -> KeyManager.action(key, CompletionCallback { c.end(it) }) }

    /**
     * Counts exact lines only, so a line carrying extra bytes after the text is not counted.
     */
    private fun StandIn.count(text: String) = lines.count { it == "rc: got $text" }

    @After
    fun tearDown() {
        RCSDKManager.disconnectRC()
        RCSDKManager.setConfig(SDKConfig())
    }

    @Test
    fun settingsAreWrittenAndReadBackOnH12() = StandIn("rc_device.py", "H12").use {
        connect("H12")
        assertEquals(null, set(rc.KeyControlMode, ControlMode.JP).result())
        assertEquals(ControlMode.JP, get(rc.KeyControlMode).result())
        val coach = CoachMode().apply { coachModeValue = CoachModeValue.STUDENT; coachSwitch = CoachSwitch.SW3 }
        assertEquals(null, set(rc.KeyCoachMode, coach).result())
        assertEquals(coach.toString(), get(rc.KeyCoachMode).result().toString())
        val channels = get(rc.KeyH12ChannelSettings).result() as H12ChannelSettings
        // Changes only channel 2, so the read-back compares one changed channel with fifteen
        // unchanged ones.
        channels.channels[2].apply { max = 1900; reverse = true; ooc = 1200 }
        assertEquals(null, set(rc.KeyH12ChannelSettings, channels).result())
        val again = get(rc.KeyH12ChannelSettings).result() as H12ChannelSettings
        assertEquals(channels.channels.map { it.toString() }, again.channels.map { it.toString() })
        assertEquals(null, set(rc.KeyCustomData, byteArrayOf(7, 8, 9)).result())
        // Custom data reads back padded with zeros: the 3 bytes written plus 197.
        assertArrayEquals(byteArrayOf(7, 8, 9) + ByteArray(197), get(rc.KeyCustomData).result() as ByteArray)
    }

    @Test
    fun factsAreReadFromTheDeviceOnH12() = StandIn("rc_device.py", "H12").use {
        connect("H12")
        assertEquals("SNH120001", get(rc.KeySerialNumber).result())
        assertEquals("H12", get(rc.KeyModel).result())
        assertEquals("1.6", get(rc.KeyVersion).result())
        val first = get(rc.KeyChannels).result() as IntArray
        Thread.sleep(300)
        val later = get(rc.KeyChannels).result() as IntArray
        assertEquals(16, first.size)
        // Two reads 300 ms apart differ, so the channels come from the device each time.
        assertTrue(!first.contentEquals(later))
    }

    @Test
    fun firstGetAfterAReconnectAnswers() = StandIn("rc_device.py", "H12").use {
        connect("H12")
        assertEquals("H12", get(rc.KeyModel).result())
        RCSDKManager.disconnectRC()
        // The old link's reader ends rather than taking the next link's bytes.
        assertTrue(waitUntil(1000) { Thread.getAllStackTraces().keys.none { it.name == "SerialPortComm-ReadDataThread" } })
        connect("H12")
        assertEquals("H12", get(rc.KeyModel).result())
    }

    @Test
    fun pairingIsAnActionOnly() = StandIn("rc_device.py", "H12").use {
        connect("H12")
        // A key that allows only actions rejects a get with NotSupportedException through the
        // callback.
        assertTrue(get(rc.KeyRequestPairing).result() is NotSupportedException)
        assertEquals(null, action(rc.KeyRequestPairing).result())
        // listen returns its error directly instead of through a callback.
        assertTrue(KeyManager.listen(rc.KeyControlMode, KeyListener { _, _ -> }) is NotSupportedException)
    }

    @Test
    fun h30PairingHandsTheSkyANewKey() = StandIn("rc_device.py", "H30").use { s ->
        connect("H30")
        assertEquals(null, action(rc.KeyRequestPairing).result())
        // The key packet goes to the sky MCU every 3 s until it answers OK, and not after: nothing stays scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS)
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
        val packet = "sky-mcu: got 66656e6779696e676469616e7a693ac210"
        s.await(packet)
        Thread.sleep(300)
        // Exactly one line starts with the packet, so once the key was answered nothing was sent
        // again.
        assertEquals(1, s.lines.count { it.startsWith(packet) })
        val key = s.await("serial: got AT^DAPI=").substringAfter("=")
        // The key sent in the AT^DAPI= command is a quoted string of 16 digits.
        assertTrue(key.matches(Regex("\"\\d{16}\"")))
    }

    @Test
    fun otherLinkFamiliesKeepSettings() {
        // Each model runs its own peer, so the loop disconnects before that peer is closed.
        for (model in listOf("G12", "H30")) StandIn("rc_device.py", model).use {
            connect(model)
            assertEquals(null, set(rc.KeyControlMode, ControlMode.JP).result())
            assertEquals(ControlMode.JP, get(rc.KeyControlMode).result())
            val channels = get(rc.KeyChannelSettings).result() as ChannelSettings
            channels.channels[15].middle = 1400
            assertEquals(null, set(rc.KeyChannelSettings, channels).result())
            assertEquals(1400, (get(rc.KeyChannelSettings).result() as ChannelSettings).channels[15].middle)
            // The expected serial number is built from the model, as in SNG120001.
            assertEquals("SN${model}0001", get(rc.KeySerialNumber).result())
            assertEquals(model, get(rc.KeyModel).result())
            RCSDKManager.disconnectRC()
        }
    }

    @Test
    fun internalSerialNumberAnswersOnlyTheListedApps() = StandIn("rc_device.py", "H12").use {
        connect("H12")
        // Under the app's own package name, the internal key refuses both a get and a set.
        assertTrue(get(InternalKey.keySerialNumber).result() is NotSupportedException)
        assertTrue(set(InternalKey.keySerialNumber, "X1").result() is NotSupportedException)
        RCSDKManager.disconnectRC()
        connect("H12", "com.galbedex.rctool")
        assertEquals(null, set(InternalKey.keySerialNumber, "RC-0042").result())
        assertEquals("RC-0042", get(InternalKey.keySerialNumber).result())
        // The internal set also changes what the public serial number key returns.
        assertEquals("RC-0042", get(rc.KeySerialNumber).result())
    }

    /**
     * Robolectric cannot open H16's LocalSockets, so the bytes the uart0app socket would read are handed
     * to its connection as its read thread does.
     */
    @Test
    fun h16ChannelsAreHeardUntilCancelled() {
        ShadowBuild.setModel("song")
        RCSDKManager.initSDK(RuntimeEnvironment.getApplication(), object : SDKManagerCallBack {
            override fun onRcConnected() {}
            override fun onRcConnectFail(e: SkyException?) {}
            override fun onRcDisconnect() {}
        })
        RCSDKManager.connectToRC()
        val heard = CopyOnWriteArrayList<String>()
        val listener = KeyListener<IntArray> { old, new -> heard.add("${old?.toList()} ${new.toList()}") }
        assertEquals(null, KeyManager.listen(rc.KeyH16Channels, listener))
        // Finds the connection bound to uart0app and hands it a frame: prefixBytes, 0x11, 4, the
        // code as two bytes high byte first, then 0 and 80; for 1000 those two bytes are 0x03 and
        // 0xE8.
        fun read(code: Int) = UdpCommManager.connections.values.map { it.connection }.first { it.bindPath == "uart0app" }
            .callOnReadData(null, RcConstants.prefixBytes + byteArrayOf(0x11, 4, (code shr 8).toByte(), code.toByte(), 0, 80))
        read(1000)
        read(1200)
        Thread.sleep(300)
        KeyManager.cancelListen(listener)
        read(1400)
        Thread.sleep(300)
        // The first event has no old value, and the read after cancelListen is never heard.
        assertEquals(listOf("null [1499, 924]", "[1499, 924] [1624, 924]"), heard)
    }

    @Test
    fun oneKeyQueueTimesOutAndMergesQueuedRequests() = StandIn("rc_device.py", "H12").use { s ->
        connect("H12")
        s.pause(true)
        // Of requests queued behind one on its way, only the newest is sent; all of them get its answer.
        val gets = List(3) { get(rc.KeyControlMode) }
        val sets = listOf(ControlMode.JP, ControlMode.USA_R, ControlMode.JP_R).map { set(rc.KeyControlMode, it) }
        (gets + sets).forEach { assertTrue(it.result() is TimeoutException) }
        s.pause(false)
        Thread.sleep(300)
        // The three gets reach the peer at most twice.
        assertTrue(s.count("A9 5201") in 1..2)
        // Of the three sets, "A9 0000" never reaches the peer and "A9 0101" arrives once.
        assertEquals(listOf(0, 1), listOf("A9 0000", "A9 0101").map { s.count(it) })
        // After resuming, the value read is JP_R, the newest of the queued sets.
        assertEquals(ControlMode.JP_R, get(rc.KeyControlMode).result())
    }

    @Test
    fun defaultQueueSendsEveryRequestInTurn() = StandIn("rc_device.py", "H12").use { s ->
        connect("H12", "com.galbedex.rctool")
        s.pause(true)
        val gets = List(3) { get(InternalKey.keySerialNumber) }
        gets.forEach { assertTrue(it.result() is TimeoutException) }
        // Each request waited its turn, so the third timed out at least 190 ms after the first.
        assertTrue(gets[2].at - gets[0].at >= 190)
        s.pause(false)
        waitUntil(3000) { s.count("B4 5201") >= 3 }
        // With the default queue nothing is merged: all three requests reach the peer.
        assertEquals(3, s.count("B4 5201"))
    }

    @Test
    fun splitQueueRunsSetAndGetSideBySide() = StandIn("rc_device.py", "H12").use { s ->
        connect("H12")
        // Builds a key that can be both set and get, with the given queue mode.
        fun key(queue: KeyInfo.QueueMode) = KeyInfo.Builder().setCanSet(true).setCanGet(true)
            .build("Test_$queue", ControlModeCodec(), SlowRcLinkHandler::class.java, queue = queue)
        s.pause(true)
        for ((queue, apart) in listOf(KeyInfo.QueueMode.Split to false, KeyInfo.QueueMode.OnlyKeyId to true)) {
            val calls = listOf(set(key(queue), ControlMode.JP), get(key(queue)))
            calls.forEach { assertTrue(it.result() is TimeoutException) }
            // With Split, the set and the get time out within 400 ms of each other; with
            // OnlyKeyId, they time out at least 400 ms apart.
            assertEquals(queue.name, apart, calls[1].at - calls[0].at >= 400)
        }
        s.pause(false)
    }
}
