/*
 * Exercises PipelineManager's pipelines and the comm classes under them over pty serial, UDP, TCP
 * and USB-serial, using StandIn processes of echo_peer.py that send back what they receive.
 * exchange() is the shared path: it attaches a Probe, connects, checks that three writes come
 * back, disconnects, and checks that a later write reaches neither the peer's lines nor the probe.
 * Pipelines a test leaves open are kept in opened, and tearDown disconnects them and clears
 * RcConstants.sdkConfig. Other tests cover the default pipeline of each DeviceType, UDP source
 * filtering, reconnecting comms, a TCP server and peers that are absent.
 */
package com.galbedex.rcsdk

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.comm.SerialPortComm
import com.galbedex.rcsdk.comm.TCPComm
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.SDKConfig
import com.galbedex.rcsdk.common.Uart
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.pipeline.Pipeline
import com.galbedex.rcsdk.common.pipeline.SerialPortPipeline
import com.galbedex.rcsdk.common.pipeline.UDPPipeline
import com.galbedex.rcsdk.connection.SerialPortCommManager
import com.galbedex.rcsdk.link.AbstractComm
import com.galbedex.rcsdk.link.TcpServerComm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Robolectric provides the Android classes used here, such as Build, UsbManager and the main
 * Looper.
 */
@RunWith(RobolectricTestRunner::class)
class PipelineTest {

    /** What an app's onCommListener sees. */
    class Probe : CommListener {
        val events = CopyOnWriteArrayList<String>()
        /**
         * Written by the comm's read thread and read by the test thread, so both sides lock on
         * bytes.
         */
        val bytes = ByteArrayOutputStream()
        override fun onConnectSuccess() { events.add("success") }
        override fun onConnectFail(e: SkyException?) { events.add("fail") }
        override fun onDisconnect() { events.add("disconnect") }
        /**
         * data!! throws if a null read is delivered, so a null read shows up as an exception
         * instead of being skipped.
         */
        override fun onReadData(data: ByteArray?) = synchronized(bytes) { bytes.write(data!!) }
        /**
         * Decodes everything received so far, so a contains check also matches text from earlier
         * writes.
         */
        fun text() = synchronized(bytes) { String(bytes.toByteArray()) }
    }

    /**
     * Pipelines still connected at the end of a test, which tearDown disconnects so their ports
     * are free for the next test.
     */
    private val opened = ArrayList<Pipeline>()

    @After
    fun tearDown() {
        opened.forEach { PipelineManager.disconnectPipeline(it) }
        // Tests that set sdkConfig directly would otherwise leave their addresses for the next
        // test.
        RcConstants.sdkConfig = null
    }

    /** Connects as an app does, echoes several writes, then disconnects and checks a later write goes nowhere. */
    private fun exchange(pipeline: Pipeline, peer: StandIn) {
        val probe = Probe()
        pipeline.onCommListener = probe
        PipelineManager.connectPipeline(pipeline)
        opened.add(pipeline)
        // The probe's success event, not the connect call, marks the link as up, since
        // connectPipeline returns before that.
        assertTrue(waitUntil { "success" in probe.events })
        assertTrue(pipeline.isConnected() && pipeline in PipelineManager.getPipelines())
        // Each echo is awaited before the next write, so a lost write is pinned to its number.
        for (i in 1..3) {
            pipeline.writeData("ping $i;".toByteArray())
            assertTrue(probe.text(), waitUntil { probe.text().contains("ping $i;") })
        }
        PipelineManager.disconnectPipeline(pipeline)
        opened.remove(pipeline)
        assertTrue(waitUntil { "disconnect" in probe.events })
        // After a disconnect, the pipeline must both report itself closed and be gone from the
        // manager's list.
        assertFalse(pipeline.isConnected() || pipeline in PipelineManager.getPipelines())
        pipeline.writeData("late".toByteArray())
        Thread.sleep(300)
        // The peer's lines are searched for the hex form of the bytes; 300 ms gives a stray write
        // time to arrive.
        assertFalse(peer.lines.any { it.contains("late".toByteArray().toHex()) })
        assertFalse(probe.text().contains("late"))
    }

    /**
     * Two lowercase hex digits per byte, so "late" becomes 6c617465.
     */
    private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }

    @Test
    fun serialUdpAndTcpPipelinesEchoThroughThePeer() {
        val tty = File(System.getProperty("java.io.tmpdir"), "rcsdk-pipe-tty").path
        StandIn("echo_peer.py", "pty:$tty", "udp:127.0.0.1:15601", "tcp:127.0.0.1:15602").use { peer ->
            exchange(PipelineManager.createSerialPipeline(tty, 115200), peer)
            exchange(PipelineManager.createUDPPipeline(15600, "127.0.0.1", 15601), peer)
            exchange(PipelineManager.createTCPPipeline("127.0.0.1", 15602), peer)
        }
    }

    @Test
    fun aLateDisconnectOfAClosedLinkDoesNotReachTheNextOnTheSamePort() {
        val tty = File(System.getProperty("java.io.tmpdir"), "rcsdk-pipe-tty2").path
        StandIn("echo_peer.py", "pty:$tty").use {
            val first = PipelineManager.createSerialPipeline(tty, 115200) as SerialPortPipeline
            val firstProbe = Probe()
            first.onCommListener = firstProbe
            PipelineManager.connectPipeline(first)
            assertTrue(waitUntil { "success" in firstProbe.events })
            // Keeps the first link's comm under its serialPortKey, so its disconnect can be
            // replayed after the next link on the same key is up.
            val old = SerialPortCommManager.getConnection(first.serialPortKey) as AbstractComm
            PipelineManager.disconnectPipeline(first)
            val next = PipelineManager.createSerialPipeline(tty, 115200) as SerialPortPipeline
            val probe = Probe()
            next.onCommListener = probe
            PipelineManager.connectPipeline(next)
            opened.add(next)
            assertTrue(waitUntil { "success" in probe.events })
            val current = SerialPortCommManager.getConnection(next.serialPortKey)
            // The closed link's write thread reports its disconnect once more, after the next link is up.
            old.callOnDisconnect()
            Thread.sleep(600)
            // The replayed disconnect must reach neither the next probe nor the manager, which
            // still holds the current connection.
            assertEquals(listOf("success"), probe.events)
            assertSame(current, SerialPortCommManager.getConnection(next.serialPortKey))
        }
    }

    @Test
    fun aSerialLinkDisconnectedAndReconnectedReportsOnceAndStaysOpen() {
        val tty = File(System.getProperty("java.io.tmpdir"), "rcsdk-pipe-tty3").path
        StandIn("echo_peer.py", "pty:$tty").use {
            // A SerialPortComm used directly: connect, disconnect and connect on one object must
            // give exactly three events, and the link must still echo afterwards.
            val comm = SerialPortComm()
            val probe = Probe()
            comm.setListener(probe)
            comm.connect(arrayOf(tty, "115200"))
            comm.disconnect()
            comm.connect(arrayOf(tty, "115200"))
            Thread.sleep(300)
            assertEquals(listOf("success", "disconnect", "success"), probe.events)
            comm.sendData(null, "again;".toByteArray())
            assertTrue(waitUntil { probe.text().contains("again;") })
            comm.disconnect()
        }
    }

    @Test
    fun aTcpLinkReconnectedSendsNothingGivenWhileItWasDown() {
        StandIn("echo_peer.py", "tcp:127.0.0.1:15604").use {
            val comm = TCPComm()
            val probe = Probe()
            comm.setListener(probe)
            // The third argument is passed as given; connect(null) below reuses these arguments.
            comm.connect(arrayOf("127.0.0.1", "15604", "0"))
            assertTrue(waitUntil { "success" in probe.events })
            comm.disconnect()
            assertTrue(waitUntil { "disconnect" in probe.events })
            // Sent while the link is down; the asserts below show it is dropped and not sent after
            // the reconnect.
            comm.sendData(null, "stale;".toByteArray())
            comm.connect(null)
            assertTrue(waitUntil { probe.events.count { it == "success" } == 2 })
            comm.sendData(null, "fresh;".toByteArray())
            assertTrue(waitUntil { probe.text().contains("fresh;") })
            assertFalse(probe.text().contains("stale;"))
            comm.disconnect()
        }
    }

    @Test
    fun aTcpServerServesItsFifthClientAndStopsAfterAFailedBind() {
        val tcpServer = TcpServerComm()
        val heard = StringBuffer()
        // The handler runs once for each accepted client, greeting it with "hi" and appending what
        // it sends to heard.
        tcpServer.listen(15605) { c -> c.setDataListener { heard.append(String(it)) }; c.send("hi".toByteArray()) }
        val clients = ArrayList<Socket>()
        try {
            // Retried until a connect succeeds, which covers the time before the server accepts;
            // that connect is the first client.
            assertTrue(waitUntil { runCatching { clients.add(Socket("127.0.0.1", 15605)) }.isSuccess })
            repeat(4) { clients.add(Socket("127.0.0.1", 15605)) }
            // With four clients still connected, the fifth gets its greeting and is read.
            val fifth = clients.last().apply { soTimeout = 3000 }
            // readNBytes(2) waits for exactly the two bytes of the greeting.
            assertEquals("hi", String(fifth.getInputStream().readNBytes(2)))
            fifth.getOutputStream().write("five".toByteArray())
            assertTrue(waitUntil { heard.contains("five") })
        } finally {
            clients.forEach { it.close() }
            tcpServer.stop()
        }
        // ServerSocket(0) takes a free port, so the second server's bind on it fails.
        ServerSocket(0).use { busy ->
            val failed = TcpServerComm()
            failed.listen(busy.localPort, null)
            // Waits up to 2 s for the failed server's thread to end; stop() is then called on a
            // server that never bound.
            failed.server.join(2000)
            failed.stop()
        }
    }

    @Test
    fun pipelinesToAbsentPeersFail() {
        // The SDK is initialised with a no-op callback before these pipelines are created.
        initSdkQuietly()
        // A closed TCP port, and a USB-serial pipeline with no adapter attached.
        for (pipeline in listOf(PipelineManager.createTCPPipeline("127.0.0.1", 15609), PipelineManager.createUSBSerialPipeline(115200))) {
            val probe = Probe()
            pipeline.onCommListener = probe
            PipelineManager.connectPipeline(pipeline)
            assertTrue(waitUntil { "fail" in probe.events })
            assertFalse(pipeline.isConnected())
            PipelineManager.disconnectPipeline(pipeline)
            // A pipeline that failed to connect still reports disconnect when it is disconnected.
            assertTrue(waitUntil { "disconnect" in probe.events })
        }
    }

    @Test
    fun usbSerialPipelineEchoesThroughTheAdapter() {
        initSdkQuietly()
        plugUsbSerialAdapter()
        StandIn("echo_peer.py", "tcp:127.0.0.1:15603").use { peer ->
            System.setProperty("rcsdk.usbserial.address", "127.0.0.1:15603")
            // A baud rate the adapter refuses fails the connect, and the port it opened is closed again.
            val refused = PipelineManager.createUSBSerialPipeline(0)
            val probe = Probe().also { refused.onCommListener = it }
            PipelineManager.connectPipeline(refused)
            assertTrue(waitUntil { "fail" in probe.events })
            PipelineManager.disconnectPipeline(refused)
            // The peer prints a line ending in "closed" once the port that the refused connect
            // opened is closed again.
            assertTrue(waitUntil { peer.lines.any { it.endsWith("closed") } })
            exchange(PipelineManager.createUSBSerialPipeline(115200), peer)
        }
    }

    @Test
    fun eachModelGetsItsDefaultPipeline() {
        // Set directly rather than through setConfig, so no connect is needed for createPipeline
        // to see it.
        RcConstants.sdkConfig = SDKConfig().apply {
            h12ProAirLinkSkyIP = "10.88.0.10"; h20AirLinkSkyIP = "10.88.0.101"; h30AirLinkSkyMCUIP = "10.88.0.101"
        }
        val serial = PipelineManager.createPipeline(DeviceType.H12) as SerialPortPipeline
        // A serial key is the device path and baud rate joined by a colon.
        assertEquals("/dev/ttyHS1:921600", serial.serialPortKey.toKey())
        fun udp(type: DeviceType, uart: Uart) = (PipelineManager.createPipeline(type, uart) as UDPPipeline).udpKey
        // Each row is the UDPKey text and its alias; H16's aliases carry the port, the others only
        // the address.
        val expected = listOf(
            Triple(DeviceType.H12Pro, Uart.UART0, "UDPKey(bindPort=14550, remoteIp='10.88.0.10', remotePort=14550) 10.88.0.10"),
            Triple(DeviceType.H16, Uart.UART0, "UDPKey(bindPort=14551, remoteIp='127.0.0.1', remotePort=14552) 127.0.0.1:14552"),
            Triple(DeviceType.H16, Uart.UART1, "UDPKey(bindPort=13551, remoteIp='127.0.0.1', remotePort=13552) 127.0.0.1:13552"),
            Triple(DeviceType.H20, Uart.UART0, "UDPKey(bindPort=14550, remoteIp='10.88.0.101', remotePort=14550) 10.88.0.101"),
            Triple(DeviceType.H20, Uart.UART1, "UDPKey(bindPort=14551, remoteIp='10.88.0.101', remotePort=14551) 10.88.0.101"),
            Triple(DeviceType.H30, Uart.UART1, "UDPKey(bindPort=14551, remoteIp='10.88.0.101', remotePort=14551) 10.88.0.101"),
        )
        for ((type, uart, key) in expected) assertEquals(key, udp(type, uart).let { "$it ${it.getAlias()}" })
        // G12 has no default pipeline.
        assertNull(PipelineManager.createPipeline(DeviceType.G12))
        ShadowBuild.setModel("H30")
        // With no arguments, the type comes from the Build model; H30's default UART0 pipeline
        // binds 14550.
        assertEquals(14550, (PipelineManager.createPipeline() as UDPPipeline).udpKey.bindPort)
        // Without a setting the fixed device address stays the default.
        RcConstants.sdkConfig = null
        assertEquals("192.168.144.101", udp(DeviceType.H20, Uart.UART0).remoteIp)
    }

    @Test
    fun uart0DefaultPipelinesOfH16H20AndH30ReachTheirPeers() {
        RcConstants.sdkConfig = SDKConfig().apply { h20AirLinkSkyIP = "10.88.0.101"; h30AirLinkSkyMCUIP = "10.88.0.101" }
        StandIn("echo_peer.py", "udp:127.0.0.1:14552").use { local ->
            exchange(PipelineManager.createPipeline(DeviceType.H16)!!, local)
        }
        StandIn("echo_peer.py", "--ns", "101", "udp:10.88.0.101:14550").use { sky ->
            exchange(PipelineManager.createPipeline(DeviceType.H20)!!, sky)
            exchange(PipelineManager.createPipeline(DeviceType.H30)!!, sky)
        }
    }

    @Test
    fun udpPipelinesFilterByRemoteIpAndPort() {
        val byIp = PipelineManager.createUDPPipeline(15610, "127.0.0.1", 15611)
        // The two flags are set to true here and to false on the next line; the default call above
        // passes neither.
        val byBoth = PipelineManager.createUDPPipeline(15612, "127.0.0.1", 15611, true, true)
        val open = PipelineManager.createUDPPipeline(15614, "127.0.0.1", 15611, false, false)
        val probes = listOf(byIp, byBoth, open).map { p -> Probe().also { p.onCommListener = it; PipelineManager.connectPipeline(p); opened.add(p) } }
        assertTrue(probes.all { p -> waitUntil { "success" in p.events } })
        // Binds the given source address and port, then sends the text to each of the three
        // pipelines.
        fun sendFrom(host: String, port: Int, text: String) = DatagramSocket(InetSocketAddress(host, port)).use { s ->
            for (bind in listOf(15610, 15612, 15614)) s.send(DatagramPacket(text.toByteArray(), text.length, InetAddress.getByName("127.0.0.1"), bind))
        }
        sendFrom("127.0.0.1", 15611, "a")
        sendFrom("127.0.0.1", 15613, "b")
        sendFrom("127.0.0.2", 15611, "c")
        // UDP gives no receipt, so the test waits before reading what each probe got.
        Thread.sleep(500)
        assertEquals(listOf("ab", "a", "abc"), probes.map { it.text() })
    }
}

/**
 * Starts the SDK with a callback that ignores every event.
 */
fun initSdkQuietly() = RCSDKManager.initSDK(RuntimeEnvironment.getApplication(), object : SDKManagerCallBack {
    override fun onRcConnected() {}
    override fun onRcConnectFail(e: SkyException?) {}
    override fun onRcDisconnect() {}
})

/** The Android host lists an attached USB-serial adapter, and the user has granted permission. */
fun plugUsbSerialAdapter() {
    val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x1a86, 0x7523, 255, 0, 0, null, "USB serial", "1.0",
        arrayOf(), null, false, false, false, false, false).build(IUsbSerialReader.Default())
    val usbManager = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager
    // The second argument marks the device as permitted, so no permission request is needed.
    shadowOf(usbManager).addOrUpdateUsbDevice(device, true)
}
