/*
 * Runs the key exchange between the RC and sky links as a state machine. dispatch splits RC text
 * into lines for handleResponse and passes sky frames to handleBinaryResponse, whose OK ack
 * triggers writing the key to the RC. A main-looper Handler drives the 3 s key-packet retries and
 * the overall timeout. The outcome reaches keyCall through notifySuccess or fail, and nothing
 * happens until start is called.
 */
package com.galbedex.rcsdk.airlink

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.ListenerRegistry
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.common.error.SkyException

/**
 * 密钥交换流程：
 *
 * 1. AT^DAPI? -> ^DAPI:
 * 2. 发送重置密钥指令 -> OK，之后开启上报 AT^DAPR=1
 * 3. 收到 ^DIPANI:>=1 后关闭上报 AT^DAPR=0，并向天空端循环发送随机密钥包直到收到 OK
 * 4. 天空端回复 OK 后，遥控器通过 AT+cfun=0 / AT^DAPI="key" / AT+cfun=1 写入密钥
 * 5. 再次收到 ^DIPANI:>=1 后开启上报 AT^DAPR=1，完成
 *
 * 超时未完成则回调失败。
 */
class KeyExchangeManager(private val keyCall: DeviceLinkReceiver) {
    /**
     * Current step of the exchange. RC lines are acted on only while the state lies between
     * READ_KEY and SAVE_KEY.
     */
    private var state = KeyState.NONE

    enum class KeyState {
        NONE,
        READ_KEY,
        RESET_KEY,
        CHECK_CONNECT,
        CONNECT_SKY,
        SAVE_KEY,
        SUCCESS,
    }

    @Volatile
    private var awaitingAck = false

    /**
     * The random key generated on entering SAVE_KEY. It is resent on every retry and then written
     * to the RC after the ack.
     */
    private var key = ""

    private val handler = Handler(Looper.getMainLooper())

    companion object {
        private const val keyTimeoutMs: Long = 180_000L//发送密钥超时时间
    }

    /**
     * Reposts itself every 3 s while the ack is awaited; it stops once the sky side acks, and the
     * timeout or the final ^DIPANI report removes it.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            if(awaitingAck) {
                // 尚未收到 ACK，重试发送并重新 postDelayed
                handler.postDelayed(this, 3000L)
                sendKeyPacket(key)
            } else {
                    // 已收到 ACK，不再重发
            }
        }
    }
    /**
     * Posted by resetKey for 180 s. If SUCCESS is not reached by then, it returns to NONE, stops
     * the retries and fails keyCall. The initial query is not covered by it.
     */
    private var timeoutRunnable: Runnable  = Runnable {
        state = KeyState.NONE
        handler.removeCallbacks(pollRunnable)
        keyCall.fail(SkyException(0, "ERROR"))
    }

    fun queryKey() {
        state = KeyState.READ_KEY
        sendToRc("AT^DAPI?\r\n".toByteArray())
    }

    private fun resetKey() {
        state = KeyState.RESET_KEY
        sendToRc(RcConstants.aesKeyText.toByteArray())
        handler.postDelayed(timeoutRunnable, keyTimeoutMs)
    }

    private fun sendKeyWithRestart(key: String) {
        // The three commands go out back to back without waiting for replies. Their OK lines
        // arrive in SAVE_KEY and match no branch there.
        sendToRc("AT+cfun=0\r\n".toByteArray())
        sendToRc("AT^DAPI=\"$key\"\r\n".toByteArray())
        sendToRc("AT+cfun=1\r\n".toByteArray())
    }

    private fun setKeyReporting(open: Boolean) {
        if (open) {
            sendToRc("AT^DAPR=1\r\n".toByteArray())
        } else {
            sendToRc("AT^DAPR=0\r\n".toByteArray())
        }
    }

    /**
     * The manager reacts to RC lines only after this has moved the state out of NONE.
     */
    fun start() {
        queryKey()
    }

    private fun sendKeyPacket(key: String) {
        val prefix = RcConstants.prefixBytes
        // The 19 extra bytes after the prefix hold two command bytes, the 16-digit key and one
        // checksum byte.
        val bytes = ByteArray(prefix.size + 19).apply {
            var offset = 0
            // 1. 前缀
            System.arraycopy(prefix, 0, this, offset, prefix.size)
            offset += prefix.size
            // 2. 命令字节
            this[offset++] = 0xC2.toByte()
            this[offset++] = 0x10.toByte()
            // 3. 密钥内容
            val keyBytes = key.toByteArray(Charsets.UTF_8)
            System.arraycopy(keyBytes, 0, this, offset, keyBytes.size)
            offset += keyBytes.size
            // 4. XOR 校验
            this[offset] = CodecUtils.xorChecksum(this)
        }
        sendToSky(bytes)
    }

    private fun sendToRc(data: ByteArray) {
        ListenerRegistry.activeLink?.sendData(LinkType.AIRLINK_RC, data)
    }

    private fun sendToSky(data: ByteArray) {
        ListenerRegistry.activeLink?.sendData(LinkType.AIRLINK_SKY, data)
    }

    fun dispatch(linkType: LinkType, bytes: ByteArray, size: Int) {
        when (linkType) {
            LinkType.AIRLINK_RC -> {
                // Only the first size bytes are valid, so they are copied before being decoded to
                // text and split into lines.
                val datas = ByteArray(size)
                System.arraycopy(bytes, 0, datas, 0, size)
                val response = String(datas).split("\r\n")
                if (state == KeyState.SUCCESS || state == KeyState.NONE) {
                           // 上报数据，目前不处理
                    for (s in response) {
                        if (TextUtils.isEmpty(s)) {

                        } else if (s == "OK") {

                        } else {

                        }
                    }
                    return
                }
                // Lines are handled in order against the current state, so a step taken on one
                // line already applies to the next line of the same chunk.
                for (i in response) {
                    handleResponse(i)
                }
            }

            LinkType.AIRLINK_SKY -> {
                handleBinaryResponse(bytes)
            }
            else -> {}
        }
    }

    private fun handleResponse(response: String) {
        when {
            state == KeyState.READ_KEY && response.contains("^DAPI:") -> {
                resetKey()
            }

            state == KeyState.RESET_KEY && response.contains("OK") -> {
                setKeyReporting(true)
                state = KeyState.CHECK_CONNECT
            }

            state == KeyState.CHECK_CONNECT && response.contains("^DIPANI:") -> {
                // The tag is 8 characters long, so +9 also skips the character after the colon and
                // reads one digit: "^DIPANI: 2" gives 2.
                val idx = response.indexOf("^DIPANI:") + 9
                val num = response.substring(idx, idx + 1).toInt()
                if (num >= 1) {
                    setKeyReporting(false)
                    state = KeyState.SAVE_KEY
                    // 第一次尝试
                    key = CodecUtils.randomDigits(16)
                    awaitingAck = true
                    sendKeyPacket(key)

                    // postDelayed 发送重试
                    handler.postDelayed(pollRunnable, 3000L)
                }
            }

            // A second report of 1 or more after the key is written ends the exchange. Both
            // pending runnables are removed before keyCall is notified.
            state == KeyState.SAVE_KEY && response.contains("^DIPANI:") -> {
                val idx = response.indexOf("^DIPANI:") + 9
                val num = response.substring(idx, idx + 1).toInt()
                if (num >= 1) {
                    setKeyReporting(true)
                    state = KeyState.SUCCESS

                    handler.removeCallbacks(timeoutRunnable)
                    handler.removeCallbacks(pollRunnable)
                    keyCall.notifySuccess()
                }
            }
        }
    }

    private fun handleBinaryResponse(datas: ByteArray) {
        val offset = RcConstants.prefixBytes.size
        // The command byte sits right after the prefix, and the ack text starts two bytes further
        // on, after both command bytes.
        val header = datas[offset]
        if (header == 0xC2.toByte()) {
            val sub = ByteArray(2)
            // 跳过前缀和两个命令字节后复制两个字节
            System.arraycopy(datas, offset + 2, sub, 0, 2)
            // 判断是否是 "OK"
            if (sub[0] == 'O'.code.toByte() && sub[1] == 'K'.code.toByte()) {
                // Clearing this stops the retry loop at its next run.
                awaitingAck = false
                sendKeyWithRestart(key)
            }
        } else if (header == 0xD1.toByte()) {
            val sub = ByteArray(2)
            // 跳过前缀和两个命令字节后复制两个字节
            System.arraycopy(datas, offset + 2, sub, 0, 2)
        }
    }
}
