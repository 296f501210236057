package com.galbedex.rcsdk.async

/**
 * Pushes received bytes through a 1 MiB ring buffer to one decoder thread, which passes each
 * complete frame with a matching check byte to listener.
 */
class RcSession {

    /**
     * Guards the buffer. The decoder also decodes and calls listener while holding it, so feed
     * blocks until the current chunk is done.
     */
    val lock = Object()
    var thread: DecoderThread? =null
    var buffer : RingBuffer?=null
    var listener: ((ByteArray) -> Unit)? = null

    fun start() {
        // A second start while a decoder exists is ignored.
        if (thread != null) return
        buffer = RingBuffer(1048576)
        thread = DecoderThread()
        thread?.start()
    }

    fun stop() {
        thread?.shutdown()
        thread = null
    }

    fun feed(bytes: ByteArray) {
        synchronized(lock) {
            buffer?.write(bytes, bytes.size)
            // Wakes the decoder if it is waiting on an empty buffer.
            lock.notify()
        }
    }

    inner class DecoderThread : Thread("RCCmdDecoder") {

        var parser = FrameContext()
        val chunk = ByteArray(1024)
        val maxLength = 16384
        // Starts true, so a shutdown that comes before run still ends the loop.
        @Volatile
        var running = true

        override fun run() {
            super.run()

            while (running) {
                synchronized(lock) {
                    val c = buffer!!.read(chunk, 1024)
                    if (c > 0) {
                        consume(chunk, c)
                    } else if (running) {
                        // Releases the lock until feed, shutdown or interrupt notifies; running is
                        // checked under the lock, so a shutdown's notify is never missed.
                        lock.wait()
                    }
                }
            }
        }

        /**
         * 结束运行循环
         */
        fun shutdown() {
            // Cleared before notifying, so the woken loop exits instead of waiting again.
            running = false
            synchronized(lock) {
                lock.notify()
            }
            try {
                // stop() clears the thread reference only after this returns, so the join still
                // sees this thread.
                thread?.join()
            } catch (_: Exception) {
            }
        }

        /**
         * 中断
         */
        override fun interrupt() {
            running = false
            synchronized(lock) {
                lock.notify()
            }
            try {
                super.interrupt()
            } catch (_: Exception) {
            }
        }

        /**
         * 处理接收数据
         * @param rxData 接收数据
         * @param len 数据长度
         */
        fun consume(rxData: ByteArray, len: Int) {
            // Header bytes go one at a time through feedByte. Once the length is known, body bytes
            // are block-copied.
            val state = parser.state
            var remaining = len
            var i = 0

            while (remaining > 0) {
                val byte = rxData[i++]
                remaining--

                if (state.phase == 1) {
                    // A zero or oversize length drops the frame and goes back to prefix hunting.
                    // The current byte is skipped.
                    if (state.length > maxLength || state.length == 0) {
                        state.received = 0
                        state.index = 0
                        state.phase = 0
                        continue
                    }
                    // Counts the current byte as well, since remaining was already decremented.
                    val available = remaining + 1
                    if (state.length - state.received > available) {
                        System.arraycopy(rxData, i - 1, parser.buffer, state.received, available)
                        state.received = state.received + available
                        i = i - 1 + available
                        remaining = 0
                    } else {
                        val missing = state.length - state.received
                        System.arraycopy(rxData, i - 1, parser.buffer, state.received, missing)
                        state.received = state.received + missing
                        i = i - 1 + missing
                        // E.g. length 10, received 4, remaining 20: six bytes are copied and
                        // remaining drops by five to 15.
                        remaining -= missing - 1
                    }
                    if (state.received == state.length) {
                        // If the check byte has not arrived, state keeps received == length. The next
                        // call copies nothing and uses its first byte as the check byte.
                        if (remaining <= 0) {
                            break
                        }

                        val checkIndex = i++    //第一个校验位
                        // Frame is the prefix, the header byte, the length byte, the body,
                        // then one trailing check byte.
                        val bs = ByteArray(parser.state.prefix.size + 2 + 1 + parser.state.length)
                        System.arraycopy(parser.state.prefix, 0, bs, 0, parser.state.prefix.size)
                        var pos = parser.state.prefix.size
                        bs[pos++] = parser.state.headerByte
                        bs[pos++] = parser.state.length.toByte()
                        System.arraycopy(parser.buffer, 0, bs, pos, state.length)
                        pos += state.length
                        // Computed while the trailing slot is still zero.
                        state.computedCheckByte = CodecUtils.xorChecksum(bs)
                        val checkByte = rxData[checkIndex]
                        remaining--
                        if (checkByte == state.computedCheckByte) {//校验位是否相等
                            bs[pos] = checkByte
                            listener?.invoke(bs)
                        }
                        state.received=0
                        state.index = 0
                        state.phase = 0
                    }
                } else {
                    feedByte(byte)
                }
            }
        }
        /**
         * @param data 传入接收的单字节数据
         * @return 固定返回 0
         */
        fun feedByte(data: Byte): Int {

            val step = parser.state.step
            // state.step selects the header step: prefix bytes, then the header byte,
            // then the length byte.
            if (step == RcConstants.prefixStep) {
                // A prefix completed by an earlier frame starts over at index 0.
                if (parser.state.prefixOffset >= RcConstants.prefixBytes.size) {
                    parser.state.prefixOffset = 0
                }
                parser.state.prefix[parser.state.prefixOffset++] = data
                // On a mismatch, drop the oldest byte and keep the rest, so a prefix starting one
                // byte later can still match.
                if (!prefixMatches(parser.state.prefix, RcConstants.prefixBytes, parser.state.prefixOffset)) {
                    var i = 1
                    while (i < parser.state.prefixOffset) {
                        parser.state.prefix[i - 1] = parser.state.prefix[i]
                        i++
                    }
                    parser.state.prefixOffset--
                    return 0
                }
                if (parser.state.prefixOffset == RcConstants.prefixBytes.size) {
                    parser.state.step = RcConstants.headerStep
                }
            } else if (step == RcConstants.headerStep) {
                parser.state.headerByte = data
                parser.state.step = RcConstants.lengthStep
            } else if (step == RcConstants.lengthStep) {
                // The length is read unsigned, 0 to 255.
                parser.state.length = ByteConverter.unsignedByte(data)
                parser.state.step = RcConstants.prefixStep
                // Following bytes are now copied as body in consume.
                parser.state.phase = 1
                return 0
            }
            return 0
        }

        /**
         *  比较两个字节数组
         *  @param array1 接收到的字节数据
         *  @param array2 已知前导码字节数据
         *  @param length 接收的字节数据长度
         */
        fun prefixMatches(array1: ByteArray, array2: ByteArray, length: Int): Boolean {
            // True only if the first length bytes are equal. A length of 0 gives true.
            var i = 0
            while (i < length && array1[i] == array2[i]) {
                i++
            }
            return i == length
        }
    }

}
