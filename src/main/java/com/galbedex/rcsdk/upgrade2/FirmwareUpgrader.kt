/*
 * Drives a firmware upgrade over a text command link. Each outgoing frame goes to the listener's
 * onSend and is repeated until a reply arrives. onReceive parses incoming frames and moves state
 * through the handshake steps of UpgradeStep. Once the device confirms upgrade mode, the file at
 * filePath is read whole and sent in 256-byte blocks, and each block must be acknowledged before
 * the next goes out. pendingTask, the single repeating send, is shared by both directions under
 * lock, and stopUpgrade or a finished transfer resets the block state through
 * prepareTransfer(false).
 */
package com.galbedex.rcsdk.upgrade2

import com.galbedex.rcsdk.aicamera.FrameParser
import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.TimerScheduler
import com.galbedex.rcsdk.log.Logger
import com.galbedex.rcsdk.upgrade2.UpgradeStep.*
import java.io.File
import java.util.Locale
import java.util.TimerTask

class FirmwareUpgrader {
    private val blockSize = 0x100
    /**
     * blockMask is the last index within a block and bounds the loop that fills frameBuffer.
     */
    private val blockMask = blockSize - 1
    private val frameLength = blockSize + 4

    /**
     * This is null until a run or handshake starts, and onReceive treats null like NO, so only
     * version replies are used then.
     */
    private var state: UpgradeStep? = null
    private var filePath: String? = null
    /**
     * This is the index of the next block to send; sendNextBlock increments it after queuing, so
     * it runs one ahead of the block awaiting acknowledgement.
     */
    private var blockIndex = 0
    private var blockCount = 0
    private var fileSize = 0
    private var frameBuffer = ByteArray(frameLength)
    private var fileData: ByteArray? = null
    private val parser = FrameParser()
    private val lock = Any()
    /**
     * This is the one frame being repeated; every new frame and every received AT reply cancels it
     * under lock.
     */
    private var pendingTask: TimerTask? = null

    interface UpgradeListener {
        fun onSend(datas: ByteArray, flag: Int)

        fun onVersion(name: String, ver: Int)

        fun onProgress(progress: Int)

        fun onFinished()

        fun onReady()

        fun onError(msg: String)
    }

    private var listener: UpgradeListener? = null

    fun setListener(delegate: UpgradeListener) {
        this.listener = delegate
    }

    fun onReceive(datas: ByteArray) {
        // When parseFrame yields null nothing happens, and text without "AT+" is ignored as well.
        val data = parser.parseFrame(datas)

        when {
            data != null -> {
                val text = String(data)

                if (!text.contains("AT+")) {
                    return
                }

                synchronized(lock) {
                    // Any AT reply, matching or not, stops the repeat of the last frame, and only
                    // a matching reply below queues the next one.
                    pendingTask?.cancel()
                    pendingTask = null
                }

                when (state) {
                    // The handshake runs as a version query, then the -b1 boot request, then the
                    // key, then a 1000 delay and a second version query that must report -b1.
                    UPDATE_VER1 -> {
                        if (UPDATE_VER1.matchesReply(text)) {
                            state = UPDATE_BOOT
                            scheduleFrame(UPDATE_BOOT.command.toByteArray(), 0)
                        }
                    }

                    UPDATE_BOOT -> {
                        if (UPDATE_BOOT.matchesReply(text)) {
                            state = UPDATE_KEY
                            scheduleFrame(UPDATE_KEY.command.toByteArray(), 0)
                        }
                    }

                    UPDATE_KEY -> {
                        if (UPDATE_KEY.matchesReply(text)) {
                            state = UPDATE_WAIT

                            TimerScheduler.getInstance().schedule(object : TimerTask() {
                                override fun run() {
                                    // A stop during the wait has ended the run.
                                    if (state != UPDATE_WAIT) return
                                    state = UPDATE_VER2
                                    scheduleFrame(UPDATE_VER2.command.toByteArray(), 0)
                                }
                            }, 1000)
                        }
                    }

                    UPDATE_VER2 -> {
                        if (UPDATE_VER2.matchesReply(text)) {
                            prepareTransfer(true)
                            // A firmware file that could not be read has ended the run.
                            if (state == UPDATE_SEND) sendNextBlock()
                        } else if (UPDATE_VER2.isErrorReply(text)) {
                            // A -b0 reply means the device stayed out of upgrade mode, so state NO
                            // ends the run; nothing repeats, since pendingTask was cancelled
                            // above.
                            state = NO
                            listener?.onError("failed to enter upgrade mode")
                        }
                    }

                    UPDATE_SEND -> {
                        when {
                            // Each OK acknowledges the block just sent, so the next block goes
                            // out.
                            UPDATE_SEND.matchesReply(text) -> sendNextBlock()
                            UPDATE_SEND.isErrorReply(text) -> {
                                try {
                                    // "AT+ERR -n" is 9 chars, so the digits from char 9 are the
                                    // block number, e.g. "AT+ERR -n042" resends block 42.
                                    blockIndex = text.substring(9).takeWhile { it.isDigit() }.toInt()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    // When no number can be read, step back one so the block just
                                    // sent, whose index was already incremented, goes out again.
                                    blockIndex--
                                }

                                sendNextBlock()
                            }
                        }
                    }

                    else -> {
                        // Outside the upgrade steps (NO, VER, UPDATE_WAIT or before any run), only
                        // version replies are used. For example, "AT+OK -b0 -hA1 -v12\r" gives
                        // version "A1", taken from after "-h" up to the space before "-v", and
                        // build 12.
                        if (VER.matchesReply(text)) {
                            var version: String? = null
                            var build = -1

                            try {
                                version = text.substring(
                                    text.indexOf("-h") + 2,
                                    text.indexOf("-v") - 1
                                )

                                // A version with an unreadable build is still reported, with build
                                // -1.
                                try {
                                    build = text.substring(
                                        text.indexOf("-v") + 2,
                                        text.indexOf("\r")
                                    ).toInt()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            // onVersion fires only when the version substring could be cut out.
                            version?.let {
                                listener?.onVersion(it, build)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The first version query starts repeating and onReady fires at once, before any reply.
     */
    fun startUpgrade() {
        state = UPDATE_VER1
        scheduleFrame(state!!.command.toByteArray(), 0)
        listener?.onReady()
    }

    /**
     * This queries the version outside any run, so the replies land in the else branch of
     * onReceive and reach onVersion.
     */
    fun restartHandshake() {
        state = NO
        scheduleFrame(VER.command.toByteArray(), 0)
    }

    fun setFilePath(filePath: String) {
        this.filePath = filePath
    }

    /**
     * onError doubles as the stop signal, so listeners see a stop as the message "STOP".
     */
    fun stopUpgrade() {
        synchronized(lock) {
            pendingTask?.cancel()
            pendingTask = null
        }
        prepareTransfer(false)
        listener?.onError("STOP")
    }

    private fun createSendTask(data: ByteArray, flag: Int): TimerTask {
        // Each run hands the frame to the listener; the task is scheduled to repeat every 2000
        // ms, so an unanswered frame is repeated until pendingTask is cancelled.
        return object : TimerTask() {
            override fun run() {
                listener?.onSend(data, flag)
            }
        }
    }

    /**
     * The old task is cancelled first so that two frames never repeat at once; the first run comes
     * after 1, then every 2000. flag is 0 for AT commands and 1 for data blocks.
     */
    private fun scheduleFrame(byteArray: ByteArray, flag: Int) {
        synchronized(lock) {
            pendingTask?.cancel()
            pendingTask = null

            pendingTask = createSendTask(byteArray, flag)

            pendingTask?.let { TimerScheduler.getInstance().schedule(it, 1, 2000) }
        }
    }

    /**
     * true reads the whole file and sets UPDATE_SEND, while false clears everything to state NO.
     * Both reset blockIndex and frameBuffer, so the next transfer starts at block 0.
     */
    private fun prepareTransfer(active: Boolean) {
        if (active) {
            state = UPDATE_SEND

            try {
                var file = File(filePath!!)
                val size = file.length()

                // For example, a 300-byte file gives ceil(300/256) = 2 blocks; an empty file gives
                // 0, and sendNextBlock then finishes at once.
                blockCount = Math.ceil(size / blockSize.toDouble()).toInt()
                fileData = CodecUtils.readFileBytes(filePath!!)
                fileSize = size.toInt()
            } catch (e: Exception) {
                e.printStackTrace()
                // No blocks are sent from a file that could not be read; the run fails.
                state = NO
                listener?.onError("failed to read the firmware file: $e")
            }
        } else {
            state = NO
            blockCount = 0
            fileData = null
            fileSize = 0
        }

        blockIndex = 0
        frameBuffer = ByteArray(frameLength)
        Logger.getDefault().debug(
            String.format(
                "999 initFirmwareInfo total = %d= %d= %d",
                blockCount,
                fileSize,
                fileData?.size ?: 0
            )
        )
    }

    private fun sendNextBlock() {
        // The run finishes when blockIndex passes the last block, which happens after the final
        // block's OK.
        if (blockIndex > blockCount - 1) {
            listener?.onProgress(100)
            listener?.onFinished()
            prepareTransfer(false)
        } else {
            // For example, blockIndex 1 of 2 reports 50 before block 1 goes out.
            listener?.onProgress((blockIndex / blockCount.toDouble() * 100).toInt())

            // For example, fileSize 300 and block 1 give "AT+UPDATA -f00300 -n001 -d".
            val packet = String.format(Locale.US, "AT+UPDATA -f%05d -n%03d -d", fileSize, blockIndex).toByteArray()
            // 256 data bytes plus two checksum bytes and \r\n give 260; with the 26-byte header a
            // packet is 286 bytes while fileSize fits five digits and blockIndex three, longer past.
            var wrapper = ByteArray(packet.size + frameLength)

            System.arraycopy(packet, 0, wrapper, 0, packet.size)

            // The sum of 256 unsigned bytes is at most 65280, so the two checksum bytes below hold
            // it whole, high byte first.
            var sum = 0

            if (fileData != null) {
                val pos = blockIndex * blockSize

                // For the last block of a 300-byte file (pos 256), bytes 256..299 are copied and
                // the other 212 slots are filled with 0xFF, which also count in the sum.
                for (i in 0..blockMask) {
                    if (i + pos > fileData!!.size - 1) {
                        frameBuffer[i] = 0xFF.toByte()
                        sum += 0xFF
                    } else {
                        frameBuffer[i] = fileData!![pos + i]
                        sum += frameBuffer[i].toInt() and 0xFF
                    }
                }
            }

            // 数据块之后附加两字节校验和与 \r\n
            frameBuffer[blockSize] = (sum shr 8 and 0xFF).toByte()
            frameBuffer[blockSize + 1] = (sum and 0xFF).toByte()
            frameBuffer[blockSize + 2] = '\r'.code.toByte()
            frameBuffer[blockSize + 3] = '\n'.code.toByte()

            System.arraycopy(frameBuffer, 0, wrapper, packet.size, frameBuffer.size)
            scheduleFrame(wrapper, 1)
            // After this increment, blockIndex names the block that the next OK asks for.
            blockIndex++
        }
    }
}
