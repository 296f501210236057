/*
 * Drives the SDK under Robolectric for each air-link model. Each device test runs a StandIn with
 * rc_device.py and a model name, connects with a matching Build model and the 10.88.0.x config,
 * and listens to the signal keys. It then sends a weaker signal, waits for it to arrive, and
 * round-trips settings through KeyManager set and get. The other tests feed SignalStrengthReceiver
 * and the codecs literal replies to pin their parsing for each device type. Listeners append into
 * copy-on-write lists that the await helpers poll. tearDown cancels both listeners, disconnects,
 * resets the config and clears onlyAirLink.
 */
package com.galbedex.rcsdk

import com.fishsemi.sdk.d2dcontrol.D2dController
import com.galbedex.rcsdk.airlink.LinkType
import com.galbedex.rcsdk.airlink.SignalStrengthReceiver
import com.galbedex.rcsdk.async.ListenerRegistry
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.codec.H20UartBaudRateCodec
import com.galbedex.rcsdk.codec.UartBaudRateCodec2
import com.galbedex.rcsdk.codec.VersionCodec
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.SDKConfig
import com.galbedex.rcsdk.common.airlink.Bandwidth
import com.galbedex.rcsdk.common.airlink.BandwidthValue
import com.galbedex.rcsdk.common.airlink.ChanDir
import com.galbedex.rcsdk.common.airlink.ChanValue
import com.galbedex.rcsdk.common.airlink.H20UartBaudRate
import com.galbedex.rcsdk.common.airlink.H30UartBaudRate
import com.galbedex.rcsdk.common.airlink.H30UartBaudRateValue
import com.galbedex.rcsdk.common.airlink.LostSBUSValues
import com.galbedex.rcsdk.common.airlink.ReceiverBaudRate
import com.galbedex.rcsdk.common.airlink.ReceiverOptions
import com.galbedex.rcsdk.common.airlink.ReceiverOutMode
import com.galbedex.rcsdk.common.airlink.UartBaudRate
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.callback.KeyListener
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.extensions.H12ProFPVPlayerReConnectInterceptor
import com.galbedex.rcsdk.internal.InternalKey
import com.galbedex.rcsdk.key.AirLinkKey
import com.galbedex.rcsdk.key.info.KeyInfo
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The air-link keys per model through KeyManager against the stand-ins, and the parsing rules their values rest on. */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class AirLinkKeysTest {
    private val al = AirLinkKey
    /**
     * Only non-null new values are kept. A CopyOnWriteArrayList lets the polling test thread read
     * while listener calls append.
     */
    private val signals = CopyOnWriteArrayList<Int>()
    private val signalListener = KeyListener<Int> { _, new -> if (new != null) signals.add(new) }
    private val others = CopyOnWriteArrayList<Any>()
    private val otherListener = KeyListener<Any> { _, new -> if (new != null) others.add(new) }

    /**
     * Must come before any key access. It sets the Build model, inits the SDK, points the config
     * at the 10.88.0.x peers and connects. The test fails unless onRcConnected arrives within 10
     * s.
     */
    private fun connect(model: String) {
        val connected = CountDownLatch(1)
        ShadowBuild.setModel(model)
        RCSDKManager.initSDK(RuntimeEnvironment.getApplication(), object : SDKManagerCallBack {
            override fun onRcConnected() = connected.countDown()
            override fun onRcConnectFail(e: SkyException?) {}
            override fun onRcDisconnect() {}
        })
        RCSDKManager.setConfig(SDKConfig().apply {
            h12ProAirLinkSkyIP = "10.88.0.10"; h12ProAirLinkRCIP = "10.88.0.11"
            h20AirLinkRCIP = "10.88.0.66"; h20AirLinkSkyIP = "10.88.0.101"
            h30AirLinkRCIP = "10.88.0.66"; h30AirLinkSkyIP = "10.88.0.10"; h30AirLinkSkyMCUIP = "10.88.0.101"
        })
        RCSDKManager.connectToRC()
        assertTrue(connected.await(10, TimeUnit.SECONDS))
    }

    @After
    fun tearDown() {
        // Resets the SDK state the tests share: both listeners, the connection, the config, and
        // the onlyAirLink flag that the H16 test sets.
        KeyManager.cancelListen(signalListener)
        KeyManager.cancelListen(otherListener)
        RCSDKManager.disconnectRC()
        RCSDKManager.setConfig(SDKConfig())
        InternalKey.onlyAirLink = false
    }

    /**
     * Waits up to 10 s for the async get. A SkyException lands in the same slot as a value and is
     * rethrown as an AssertionError naming the key.
     */
    private fun <T> get(key: KeyInfo<T>): T {
        val done = CountDownLatch(1)
        var result: Any? = null
        KeyManager.get(key, object : CompletionCallbackWith<T> {
            override fun onSuccess(t: T) { result = t; done.countDown() }
            override fun onFailure(e: SkyException) { result = e; done.countDown() }
        })
        assertTrue("no answer to ${key.keyId}", done.await(10, TimeUnit.SECONDS))
        if (result is SkyException) throw AssertionError("${key.keyId}: $result")
        @Suppress("UNCHECKED_CAST") return result as T
    }

    /**
     * Same 10 s wait for a set; a non-null error fails the test with the key id as its message.
     */
    private fun <T> set(key: KeyInfo<T>, value: T) {
        val done = CountDownLatch(1)
        var error: SkyException? = null
        KeyManager.set(key, value) { e -> error = e; done.countDown() }
        assertTrue("no answer to ${key.keyId}", done.await(10, TimeUnit.SECONDS))
        assertNull(key.keyId, error)
    }

    /** Waits until the listened signal quality has a value matching test, the latest first. */
    private fun awaitSignal(millis: Long = 8000, test: (Int) -> Boolean): Int = await(signals, millis, test)

    /**
     * Polls every 50 ms but only tests the last value, so an earlier match that has since been
     * overtaken does not count. On timeout the whole list is shown.
     */
    private fun <T> await(values: List<T>, millis: Long = 8000, test: (T) -> Boolean): T {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            values.lastOrNull()?.takeIf(test)?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("never matched: $values")
    }

    /**
     * The cast to KeyInfo<Any> lets keys of any value type share otherListener and its list.
     */
    @Suppress("UNCHECKED_CAST")
    private fun listenOther(key: KeyInfo<*>) = KeyManager.listen(key as KeyInfo<Any>, otherListener)

    @Test
    fun h12ProSignalReceiverAndFailsafeKeysAndTheFpvGate() = StandIn("rc_device.py", "H12Pro").use { s ->
        connect("h12pro")
        // After a strong signal execReConnect must return true; after the drop to 10 it must
        // return false.
        val gate = H12ProFPVPlayerReConnectInterceptor()
        gate.start()
        KeyManager.listen(al.KeySignalQuality, signalListener)
        listenOther(al.KeyRawSignalQuality)
        // A first value of at least 50 confirms the link is up before the signal is lowered.
        awaitSignal { it >= 50 }
        // For H12Pro, the raw key carries JSON with a SYS_INFO object.
        await(others) { it.toString().contains("SYS_INFO") }
        assertTrue(gate.execReConnect())
        // After signal 10 the scored quality falls to between 1 and 49, while KeyH12SignalQuality
        // returns the raw 10.
        s.send("signal 10")
        awaitSignal { it in 1..49 }
        assertFalse(gate.execReConnect())
        assertEquals(10, get(al.KeyH12SignalQuality))
        gate.stop()

        set(al.KeyReceiverOptions, ReceiverOptions().apply { baudRate = ReceiverBaudRate.B921600; mode = ReceiverOutMode.PPM })
        get(al.KeyReceiverOptions).let { assertEquals(ReceiverBaudRate.B921600 to ReceiverOutMode.PPM, it.baudRate to it.mode) }
        set(al.KeyLostSBUSValues, LostSBUSValues().apply { chan1 = 1100; chan16 = 1900 })
        get(al.KeyLostSBUSValues).let { assertEquals(listOf(1100, 1300, 1900), listOf(it.chan1, it.chan5, it.chan16)) }
        set(al.KeyUart0BaudRate, UartBaudRate.B57600)
        assertEquals(UartBaudRate.B57600, get(al.KeyUart0BaudRate))
    }

    @Test
    fun h20SignalUartAndBandwidthKeys() = StandIn("rc_device.py", "H20").use { s ->
        connect("H20")
        KeyManager.listen(al.KeySignalQuality, signalListener)
        listenOther(al.KeyRawSignalQuality)
        awaitSignal { it >= 50 }
        // rsrp comes from the DAPRI JSON. A lower value after signal 10 shows that the raw key
        // follows the weaker link.
        val rsrp = { json: Any -> JSONObject(json as String).optInt("rsrp") }
        val strong = rsrp(await(others) { it.toString().contains("DAPRI") })
        s.send("signal 10")
        awaitSignal { it in 1..49 }
        await(others) { it.toString().contains("DAPRI") && rsrp(it) < strong }

        set(al.KeyH20Uart0BaudRate, H20UartBaudRate.B57600)
        assertEquals(H20UartBaudRate.B57600, get(al.KeyH20Uart0BaudRate))
        // UART1 is never set here, so it must still read 115200.
        assertEquals(H20UartBaudRate.B115200, get(al.KeyH20Uart1BaudRate))
        set(al.KeyH20Bandwidth, Bandwidth(BandwidthValue.BW20, BandwidthValue.BW5M))
        assertEquals(Bandwidth(BandwidthValue.BW20, BandwidthValue.BW5M), get(al.KeyH20Bandwidth))
        // RC and sky versions are asserted as distinct strings, so a swapped source fails the
        // test.
        assertEquals(listOf("V1.6.0", "V1.6.1"), listOf(get(al.KeyRCVersion), get(al.KeySkyVersion)))
    }

    @Test
    fun h30SignalUartAndVersionKeys() = StandIn("rc_device.py", "H30").use { s ->
        connect("H30")
        KeyManager.listen(al.KeySignalQuality, signalListener)
        // KeyH30SignalQuality delivers plain Ints, unlike the JSON raw keys of H12Pro and H20,
        // hence the Int casts below.
        listenOther(al.KeyH30SignalQuality)
        // The signal needs the AT session up, which may take a reconnect (10 s connect timeout, 300 ms retry).
        s.await("at-rc2: got at^dapr=1", 15000)
        awaitSignal(15000) { it >= 50 }
        await(others) { it as Int >= 50 }
        s.send("signal 10")
        awaitSignal { it in 1..49 }
        await(others) { it as Int in 1..49 }

        set(al.KeyH30UartBaudRate, H30UartBaudRate().apply { uart0 = H30UartBaudRateValue.B921600; uart1 = H30UartBaudRateValue.B9600 })
        get(al.KeyH30UartBaudRate).let { assertEquals(H30UartBaudRateValue.B921600 to H30UartBaudRateValue.B9600, it.uart0 to it.uart1) }
        // H30 is also checked for a third version, the sky MCU's.
        assertEquals(listOf("V1.6.0", "V1.6.1", "V1.6.2"), listOf(get(al.KeyRCVersion), get(al.KeySkyVersion), get(al.KeySkyMCUVersion)))
    }

    @Test
    fun g12ChannelKeysAndSignal() = StandIn("rc_device.py", "G12").use {
        // The G12 signal is read from the file named by AR8030_SIGNAL_FILE. Writing 17 and then 2
        // must lower the score below the first value seen.
        val snr = File(System.getenv("AR8030_SIGNAL_FILE"))
        snr.writeText("17")
        try {
            connect("G12")
            KeyManager.listen(al.KeySignalQuality, signalListener)
            val high = awaitSignal { it > 0 }
            snr.writeText("2")
            awaitSignal { it < high }

            get(al.KeyG12RCScanChanInfo).let { assertTrue(it.autoMode); assertEquals(it.chanNum, it.freq.size) }
            set(al.KeyG12SetRCChanAutoMode, false)
            assertFalse(get(al.KeyG12RCScanChanInfo).autoMode)
            set(al.KeyG12SetRCChan, ChanValue(ChanDir.TX, 5))
            get(al.KeyG12GetChan).let { assertEquals(5, it.ap_tx_chan); assertEquals(2456000L, it.ap_tx_freq_khz) }
            set(al.KeyUart0BaudRate, UartBaudRate.B9600)
            assertEquals(UartBaudRate.B9600, get(al.KeyUart0BaudRate))
            assertTrue(get(al.KeyRCVersion).isNotEmpty())
        } finally {
            // Deleting the file in finally keeps a failed run from leaving a signal value behind
            // for later tests.
            snr.delete()
        }
    }

    @Test
    fun h16UartThroughTheVideoModuleAndSignal() {
        // H16 runs without a StandIn: onlyAirLink limits it to the air link, and
        // D2dController.SIGNAL_PROPERTY sets the dBm that its signal keys score.
        InternalKey.onlyAirLink = true
        System.setProperty(D2dController.SIGNAL_PROPERTY, "-110")
        try {
            // The Build model "song" selects H16 here.
            connect("song")
            KeyManager.listen(al.KeySignalQuality, signalListener)
            listenOther(al.KeyH16SignalQuality)
            // The link may first report the stand-in's starting -50 dBm (100), then -110 (83), then -130 (16).
            awaitSignal { it > 50 }
            // The H16 key must report the same score as the generic signal key, at both signal
            // levels.
            await(others) { it == signals.last() }
            System.setProperty(D2dController.SIGNAL_PROPERTY, "-130")
            awaitSignal { it < 50 }
            await(others) { it == signals.last() }

            set(al.KeyH16Uart1BaudRate, UartBaudRate.B921600)
            assertEquals(UartBaudRate.B921600, get(al.KeyH16Uart1BaudRate))
            assertEquals(UartBaudRate.B115200, get(al.KeyH16Uart0BaudRate))
        } finally {
            // Clearing the property keeps later tests from reading -130.
            System.clearProperty(D2dController.SIGNAL_PROPERTY)
        }
    }

    /**
     * Feeds one line to the receiver as bytes from the given link and returns what it buffered;
     * buffer must be non-null after onReceive.
     */
    private fun emitted(receiver: SignalStrengthReceiver, link: LinkType, line: String): String {
        receiver.onReceive(link, line.toByteArray(), line.length)
        return String(receiver.buffer!!)
    }

    @Test
    fun signalScoresPerModel() {
        // Each block sets ListenerRegistry.deviceType before building its receiver, because the
        // expected output differs by model.
        ListenerRegistry.deviceType = DeviceType.H20
        // |rsrp| 96 dBm and better is 100, 130 and worse 0.
        val h20 = SignalStrengthReceiver()
        assertEquals("100", emitted(h20, LinkType.AIRLINK_SKY, """{"connect":"true","rcSignal":-90,"skySignal":0}"""))
        // A connect value of "false" scores 0 whatever rcSignal says.
        assertEquals("0", emitted(h20, LinkType.AIRLINK_SKY, """{"connect":"false","rcSignal":-90,"skySignal":0}"""))
        ListenerRegistry.deviceType = DeviceType.H12Pro
        // Latency 5 ms scores 100 (60 %), SNR 32 dB scores 100 (40 %).
        val h12Pro = SignalStrengthReceiver()
        // %d is filled with the latency by String.format in each call below.
        val info = """{"SYS_INFO":{"CONNECT":true,"RSSI":-50,"SNR_A":32,"SNR_B":32,"NOISE":-95,"RxRate":"8Mbps","Latency":%d}}"""
        assertEquals("100", emitted(h12Pro, LinkType.AIRLINK_RC, info.format(5)))
        // The latency is a 2-sample average: (5 + 195) / 2 is clamped to 100, scoring 0.
        assertEquals("40", emitted(h12Pro, LinkType.AIRLINK_RC, info.format(195)))
    }

    @Test
    fun dapriFieldsPerModel() {
        // An IPv4-mapped IPv6 address written as 16 decimal bytes; the emitted ip is the last
        // four, 10.88.0.66.
        val ip = "0.0.0.0.0.0.0.0.0.0.255.255.10.88.0.66"
        ListenerRegistry.deviceType = DeviceType.H20
        // In the H20 line, zeros sit between the values: index 1, rssi -70, rsrp -100, snr 12,
        // tx_power 20, and mcs 6 at the end.
        val h20 = JSONObject(emitted(SignalStrengthReceiver("1"), LinkType.RC2,
            "^DAPRI: \"$ip\",1,0,-70,0,-100,0,12,0,20,0,0,0,6"))
        assertEquals(listOf("10.88.0.66", 1, -70, -100, 12, 20, 6),
            listOf("ip", "index", "rssi", "rsrp", "snr", "tx_power", "mcs").map { h20.get(it) })
        ListenerRegistry.deviceType = DeviceType.H30
        // The H30 line packs differently and adds rsrq: index 2, rssi -70, rsrp -100, rsrq -12,
        // snr 14, tx_power 20, mcs 6.
        val h30 = JSONObject(emitted(SignalStrengthReceiver("1"), LinkType.RC2,
            "^DAPRI: \"$ip\",2,-70,0,-100,-12,14,0,20,0,0,0,6,0"))
        assertEquals(listOf("10.88.0.66", 2, -70, -100, -12, 14, 20, 6),
            listOf("ip", "index", "rssi", "rsrp", "rsrq", "snr", "tx_power", "mcs").map { h30.get(it) })
    }

    @Test
    fun baudRateAndVersionReplies() {
        ListenerRegistry.deviceType = DeviceType.H20
        // Codec index 0 matches ^UART1SET replies and takes the baud rate from the fourth quoted
        // field; a ^UART2SET line decodes to UNKNOWN.
        val uart1 = H20UartBaudRateCodec(0)
        assertEquals(H20UartBaudRate.B57600, uart1.decode("^UART1SET: \"192.168.144.100\",\"14551\",\"14551\",\"57600\",\"8\",\"1\",\"N\"".toByteArray()))
        assertEquals(H20UartBaudRate.UNKNOWN, uart1.decode("^UART2SET: \"a\",\"1\",\"1\",\"57600\"".toByteArray()))
        assertTrue(String(uart1.encode(H20UartBaudRate.B921600)).contains(",\"921600\","))
        assertEquals("V2.0.1", VersionCodec(0).decode("^DGMR: \"V2.0.1\"".toByteArray()))
        ListenerRegistry.deviceType = DeviceType.H30
        // H30 MCU version reply: the fixed prefix, the bytes 0xF1 and 3, the ASCII "V12" and a
        // trailing 0; VersionCodec(2) returns "V12".
        val mcu = RcConstants.prefixBytes + byteArrayOf(0xF1.toByte(), 3) + "V12".toByteArray() + 0
        assertEquals("V12", VersionCodec(2).decode(mcu))
        ListenerRegistry.deviceType = DeviceType.H12Pro
        // H12Pro baud replies carry JSON after AT+OK; a rate outside the enum, such as 4800,
        // decodes to UNKNOWN.
        assertEquals(UartBaudRate.B921600, UartBaudRateCodec2(1).decode("AT+OK {\"BAUDRATE\":921600}".toByteArray()))
        assertEquals(UartBaudRate.UNKNOWN, UartBaudRateCodec2(1).decode("{\"BAUDRATE\":4800}".toByteArray()))
    }
}
