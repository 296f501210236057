package com.galbedex.rcsdk

import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.BusyException
import com.galbedex.rcsdk.common.error.DataAbortException
import com.galbedex.rcsdk.common.error.InvalidArgumentExecption
import com.galbedex.rcsdk.common.error.NotSupportedException
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.upgrade.C10PC12UpgradeParam
import com.galbedex.rcsdk.common.upgrade.ComponentType
import com.galbedex.rcsdk.common.upgrade.G12AIRLINKUpgradeParam
import com.galbedex.rcsdk.common.upgrade.UpgradeInfo
import com.galbedex.rcsdk.common.upgrade.UpgradeInfoListener
import com.galbedex.rcsdk.common.upgrade.UpgradeParam
import com.galbedex.rcsdk.common.upgrade.UpgradeProgressState
import com.galbedex.rcsdk.common.upgrade.UpgradeProgressState.*
import com.galbedex.rcsdk.key.AirLinkKey
import com.galbedex.rcsdk.upgrade2.FirmwareUpgrader
import com.galbedex.rcsdk.upgrade2.UpgradeStep
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class UpgradeTest {
    /**
     * Filled from SDK threads and read by the test thread, hence a copy-on-write list.
     */
    private val infos = CopyOnWriteArrayList<UpgradeInfo>()
    private val listener = object : UpgradeInfoListener {
        override fun onUpdated(upgradeInfo: UpgradeInfo) { infos.add(upgradeInfo) }
    }
    /**
     * JUnit makes a new instance for each test, so each test gets its own temp directory.
     */
    private val dir = Files.createTempDirectory("rcsdk-upgrade").toFile()

    @After
    fun tearDown() {
        RCSDKManager.disconnectRC()
        UpgradeManager.removeUpgradeInfoListener(listener)
        dir.deleteRecursively()
    }

    /**
     * A queue cannot hold null, so success is stored as the marker "ok"; the wait is bounded at 5
     * s.
     */
    private fun start(type: ComponentType, param: UpgradeParam, path: String): SkyException? {
        val result = LinkedBlockingQueue<Any>()
        UpgradeManager.startOfflineUpgrade(type, param, path, CompletionCallback { result.put(it ?: "ok") })
        return result.poll(5, TimeUnit.SECONDS).let { if (it == "ok") null else it as SkyException }
    }

    /**
     * The 200 ms sleep after the state appears catches the reports that follow it, such as the
     * final IDLE the expected lists end with.
     */
    private fun awaitState(state: UpgradeProgressState, millis: Long): List<UpgradeInfo> {
        waitUntil(millis) { infos.any { it.getUpgradeState() == state } }
        assertTrue("$infos", infos.any { it.getUpgradeState() == state })
        Thread.sleep(200)
        return infos.toList()
    }

    /**
     * Always the same file name, so each call replaces the last image; random bytes make any
     * corruption show in the byte comparisons.
     */
    private fun firmware(size: Int) = File(dir, "firmware.bin").apply { writeBytes(Random.nextBytes(size)) }

    @Test
    fun c10pC12UploadsTheZipOverFtpAndEndsOnTheNewVersion() {
        val zip = File(dir, "c12.zip")
        ZipOutputStream(zip.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("version")); z.write("2.3.4\n".toByteArray())
            z.putNextEntry(ZipEntry("app.bin")); z.write(Random.nextBytes(3000))
        }
        val camera = File(dir, "camera")
        StandIn("camera_upgrade.py", "108", camera.path, "1.0.0").use { cam ->
            UpgradeManager.addUpgradeInfoListener(listener)
            val param = UpgradeParam.Builder().C10PC12UpgradeParam(C10PC12UpgradeParam("10.88.0.108", null)).build()
            assertEquals(null, start(ComponentType.C10P_C12, param, zip.path))
            // A second start while the first is still running is refused with BusyException.
            assertTrue(start(ComponentType.C10P_C12, param, zip.path) is BusyException)
            // Once its version is read, the package is no longer held open.
            awaitState(UPGRADING, 30000)
            // Lists this process's open descriptors under /proc/self/fd; none may resolve to the
            // package file.
            assertTrue(File("/proc/self/fd").listFiles()!!.none { it.canonicalPath == zip.canonicalPath })
            val seen = awaitState(UPGRADE_SUCCESS, 60000)
            // Progress climbs by 20 per state, from INITIALIZING at 20 to UPGRADE_SUCCESS at 100,
            // and ends with IDLE at 0.
            assertEquals(listOf(INITIALIZING to 20, TRANSFERRING to 40, TRANSFER_SUCCESS to 60, UPGRADING to 80,
                UPGRADE_SUCCESS to 100, IDLE to 0), seen.map { it.getUpgradeState() to it.getProgress() })
            assertArrayEquals(zip.readBytes(), File(camera, "upgrade.pkg").readBytes())
            cam.await("version 2.3.4")
            // A package the camera refuses ends in UPGRADE_FAILED with its answer.
            infos.clear()
            // 100 random bytes are not a zip, yet start still accepts them; the failure comes
            // later, with the camera's error code on the report.
            val notZip = firmware(100)
            assertEquals(null, start(ComponentType.C10P_C12, param, notZip.path))
            val failed = awaitState(UPGRADE_FAILED, 20000).first { it.getUpgradeState() == UPGRADE_FAILED }
            assertEquals(5004, failed.getError()?.getErrorCode())
        }
        val noIp = UpgradeParam.Builder().build()
        assertTrue(start(ComponentType.C10P_C12, noIp, zip.path) is InvalidArgumentExecption)
        val param = UpgradeParam.Builder().C10PC12UpgradeParam(C10PC12UpgradeParam("10.88.0.108", null)).build()
        assertTrue(start(ComponentType.C10P_C12, param, File(dir, "missing.zip").path) is InvalidArgumentExecption)
    }

    @Test
    fun s10UpgradeSendsEveryBlockOverUsbSerialEvenWhenOneIsAskedForAgain() {
        initSdkQuietly()
        plugUsbSerialAdapter()
        val image = firmware(700)
        val written = File(dir, "s10.bin")
        StandIn("s10_device.py", "127.0.0.1:15620", written.path, "--ask-again", "1").use { s10 ->
            System.setProperty("rcsdk.usbserial.address", "127.0.0.1:15620")
            UpgradeManager.addUpgradeInfoListener(listener)
            assertEquals(null, start(ComponentType.S10, UpgradeParam.Builder().build(), image.path))
            // Reports of IDLE from before the run starts are dropped.
            val seen = awaitState(UPGRADE_SUCCESS, 20000).dropWhile { it.getUpgradeState() == IDLE }
            // The final IDLE at progress 0 is left out, so the rest must never go down.
            val progress = seen.dropLast(1).map { it.getProgress() }
            assertEquals(progress.sorted(), progress)
            assertEquals(listOf(INITIALIZING, TRANSFERRING, TRANSFER_SUCCESS, UPGRADING, UPGRADE_SUCCESS, IDLE),
                seen.map { it.getUpgradeState() }.distinct())
            s10.await("version S10 2")
            assertArrayEquals(image.readBytes(), written.readBytes())
            // Exactly one error then one success for block 001 shows that block was sent again and
            // then accepted.
            assertEquals(listOf("sent AT+ERR -n001", "sent AT+OK -n001"), s10.lines.filter { it.endsWith("-n001") })
            // A second upgrade's listeners hear only the new run, no stop of the finished one.
            infos.clear()
            // After the clear, the second run must show no TRANSFER_FAILED, so the finished run is
            // not reported as stopped.
            assertEquals(null, start(ComponentType.S10, UpgradeParam.Builder().build(), image.path))
            assertTrue("$infos", awaitState(UPGRADE_SUCCESS, 20000).none { it.getUpgradeState() == TRANSFER_FAILED })
            // A firmware of 100 000 bytes or more widens the size field and still goes out; a link
            // that drops during the transfer fails the upgrade.
            infos.clear()
            s10.send("drop-at 1")
            val big = File(dir, "big.bin").apply { writeBytes(Random.nextBytes(100000)) }
            assertEquals(null, start(ComponentType.S10, UpgradeParam.Builder().build(), big.path))
            s10.await("block 1 of 100000 bytes")
            awaitState(TRANSFER_FAILED, 5000)
            // A firmware file gone by the time the transfer starts fails it, not reported as a success.
            infos.clear()
            // Start is accepted before the file is deleted; the transfer then finds nothing to
            // read.
            val gone = File(dir, "gone.bin").apply { writeBytes(Random.nextBytes(700)) }
            assertEquals(null, start(ComponentType.S10, UpgradeParam.Builder().build(), gone.path))
            gone.delete()
            assertTrue("$infos", awaitState(TRANSFER_FAILED, 5000).none { it.getUpgradeState() == UPGRADE_SUCCESS })
        }
        assertTrue(start(ComponentType.S10, UpgradeParam.Builder().build(), File(dir, "missing.bin").path) is InvalidArgumentExecption)
    }

    @Test
    fun g12AirLinkUpgradeInstallsTheImageOnTheSkyUnit() = StandIn("rc_device.py", "G12").use {
        val image = firmware(5000)
        val sky = UpgradeParam.Builder().G12AIRLINKUpgradeParam(G12AIRLINKUpgradeParam(true)).build()
        assertTrue(start(ComponentType.G12AIRLINK, sky, image.path) is NotSupportedException)
        val connected = LinkedBlockingQueue<String>()
        ShadowBuild.setModel("G12")
        RCSDKManager.initSDK(RuntimeEnvironment.getApplication(), object : SDKManagerCallBack {
            override fun onRcConnected() { connected.put("connected") }
            override fun onRcConnectFail(e: SkyException?) {}
            override fun onRcDisconnect() {}
        })
        RCSDKManager.connectToRC()
        assertEquals("connected", connected.poll(5, TimeUnit.SECONDS))
        // Gives the sky unit's version, or null on a failure or no answer within 5 s.
        fun skyVersion(): String? {
            val result = LinkedBlockingQueue<Any>()
            KeyManager.get(AirLinkKey.KeySkyVersion, object : CompletionCallbackWith<String> {
                override fun onSuccess(t: String) { result.put(t) }
                override fun onFailure(error: SkyException) { result.put(error) }
            })
            return result.poll(5, TimeUnit.SECONDS) as? String
        }
        // The upgrade waits until the sky unit answers a version query.
        waitUntil { skyVersion() != null }
        UpgradeManager.addUpgradeInfoListener(listener)
        assertEquals(null, start(ComponentType.G12AIRLINK, sky, image.path))
        val seen = awaitState(UPGRADE_SUCCESS, 10000)
        assertEquals(listOf(INITIALIZING, TRANSFERRING, TRANSFER_SUCCESS, UPGRADING, UPGRADE_SUCCESS, IDLE),
            seen.map { it.getUpgradeState() }.distinct())
        val progress = seen.dropLast(1).map { it.getProgress() }
        assertEquals(progress.sorted(), progress)
        // The image must end up byte for byte as ota-sky.bin in the test directory.
        assertArrayEquals(image.readBytes(), File(dir, "ota-sky.bin").readBytes())
        assertEquals("1.0.5000", skyVersion())
        // Here a missing image is reported as DataAbortException, unlike the S10 path.
        assertTrue(start(ComponentType.G12AIRLINK, sky, File(dir, "missing.bin").path) is DataAbortException)
    }

    @Test
    fun s10BlocksAreFramedWithTheirSizeIndexAndBigEndianSum() {
        val sent = LinkedBlockingQueue<ByteArray>()
        // Drives FirmwareUpgrader directly: each frame it sends goes into the queue, and replies
        // are fed in by hand through onReceive.
        val upgrader = FirmwareUpgrader()
        upgrader.setListener(object : FirmwareUpgrader.UpgradeListener {
            override fun onSend(datas: ByteArray, flag: Int) { sent.put(datas) }
            override fun onVersion(name: String, ver: Int) {}
            override fun onProgress(progress: Int) {}
            override fun onFinished() {}
            override fun onReady() {}
            override fun onError(msg: String) {}
        })
        // The random content is replaced with 300 bytes of 0x10, so the block sums are known.
        val image = firmware(300).also { it.writeBytes(ByteArray(300) { 0x10 }) }
        upgrader.setFilePath(image.path)
        upgrader.startUpgrade()
        // ISO_8859_1 maps each byte to one char, so lengths and byte values compare directly.
        fun next() = String(sent.poll(3, TimeUnit.SECONDS)!!, Charsets.ISO_8859_1)
        // Handshake: version query, the reply with -b1 brings a -b1 command, the device asks for a
        // key, the key goes out, and a second version query comes before the data.
        assertEquals("AT+VER -?\r\n", next())
        upgrader.onReceive("AT+OK -b1 -hS10 -v7\r".toByteArray())
        assertEquals("AT+VER -b1\r\n", next())
        upgrader.onReceive("AT+KEY\r".toByteArray())
        assertEquals("AT+VER -k123456\r\n", next())
        upgrader.onReceive("AT+OK\r".toByteArray())
        assertEquals("AT+VER -?\r\n", next())
        upgrader.onReceive("AT+OK -b1 -hS10 -v7\r".toByteArray())
        val first = next()
        // 256 bytes of 0x10 sum to 0x1000, sent high byte first.
        assertEquals(286, first.length)
        assertEquals("AT+UPDATA -f00300 -n000 -d" + "\u0010".repeat(256) + "\u0010\u0000\r\n", first)
        upgrader.onReceive("AT+OK -n000\r".toByteArray())
        // The last block is padded with 0xFF: 44 × 0x10 + 212 × 0xFF = 0xD5EC.
        assertEquals("AT+UPDATA -f00300 -n001 -d" + "\u0010".repeat(44) + "\u00ff".repeat(212) + "\u00d5\u00ec\r\n", next())
        // An error for block 000 makes the upgrader send block 000 again.
        upgrader.onReceive("AT+ERR -n000\r".toByteArray())
        assertTrue(next().startsWith("AT+UPDATA -f00300 -n000 -d"))
        // stopUpgrade ends the resends of the last frame.
        upgrader.stopUpgrade()
        // Nothing may be sent for 2.5 s after the stop.
        assertEquals(null, sent.poll(2500, TimeUnit.MILLISECONDS))
    }

    @Test
    fun s10BootReplyRules() {
        // UPDATE_VER1 accepts -b0 or -b1; UPDATE_VER2 accepts only -b1 and treats -b0 as an error;
        // a reply without the -h part matches neither, and UPDATE_BOOT does not match "AT+KEY -x".
        assertTrue(UpgradeStep.UPDATE_VER1.matchesReply("AT+OK -b0 -hS10 -v3\r"))
        assertTrue(UpgradeStep.UPDATE_VER1.matchesReply("AT+OK -b1 -hS10 -v3\r"))
        assertTrue(UpgradeStep.UPDATE_VER2.matchesReply("AT+OK -b1 -hS10 -v3\r"))
        assertTrue(UpgradeStep.UPDATE_VER2.isErrorReply("AT+OK -b0 -hS10 -v3\r"))
        assertTrue(!UpgradeStep.UPDATE_VER2.matchesReply("AT+OK -b0 -hS10 -v3\r"))
        assertTrue(!UpgradeStep.UPDATE_BOOT.matchesReply("AT+KEY -x\r"))
        assertTrue(!UpgradeStep.UPDATE_VER1.matchesReply("AT+OK -b1 -v3\r"))
    }
}
