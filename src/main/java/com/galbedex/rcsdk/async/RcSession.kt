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
            val b1 = parser.state
            var remaining = len
            var i = 0

            while (remaining > 0) {
                val i1=i++
                val b2 = rxData[i1]
                remaining--

                if (b1.type == 1) {
                    // A zero or oversize length drops the frame and goes back to prefix hunting.
                    // The current byte is skipped.
                    if (b1.status > maxLength || b1.status == 0) {
                        b1.flags = 0
                        b1.index = 0
                        b1.type = 0
                        continue
                    }
                    // Counts the current byte as well, since remaining was already decremented.
                    val i2 = remaining + 1
                    if (b1.status - b1.flags > i2) {
                        val i3 = i - 1
                        val i4 = i - 1
                        System.arraycopy(rxData, i3, parser.buffer, b1.flags, i2)
                        b1.flags  = b1.flags+i2
                        i = i4 + i2
                        remaining = 0
                    } else {
                        val i3 = i - 1
                        val i4 = b1.status - b1.flags
                        val i5 = i - 1
                        System.arraycopy(rxData, i3, parser.buffer, b1.flags, i4)
                        b1.flags = b1.flags+i4
                        i = i5 + i4
                        // E.g. status 10, flags 4, remaining 20: six bytes are copied and
                        // remaining drops by five to 15.
                        remaining -= i4 - 1
                    }
                    if (b1.flags == b1.status) {
                        // If the check byte has not arrived, state keeps flags == status. The next
                        // call copies nothing and uses its first byte as the check byte.
                        if (remaining <= 0) {
                            break
                        }

                        val i3 = i    //第一个校验位
                        i = i+1
                        // Frame is payload, the byte kept in checksum, the length byte, the body,
                        // then one trailing check byte.
                        val bs = ByteArray(parser.state.payload.size + 2 + 1 + parser.state.status)
                        System.arraycopy(parser.state.payload, 0, bs, 0, parser.state.payload.size)
                        var i4 = parser.state.payload.size
                        var i5 = i4 + 1
                        bs[i4] = parser.state.checksum
                        i4=i5+1
                        bs[i5] = parser.state.status.toByte()
                        System.arraycopy(parser.buffer, 0, bs, i5+1, b1.status)
                        i4=i4+b1.status
                        // Computed while the trailing slot is still zero.
                        b1.mode = CodecUtils.xorChecksum(bs)
                        val b3 = rxData[i3]
                        remaining--
                        if (b3 == b1.mode) {//校验位是否相等
                            bs[i4] = b3
                            listener?.invoke(bs)
                        }
                        b1.flags=0
                        b1.index = 0
                        b1.type = 0
                    }
                } else {
                    feedByte(b2)
                }
            }
        }
        /**
         * @param data 传入接收的单字节数据
         * @return 固定返回 0
         */
        fun feedByte(data: Byte): Int {

            val j1 = parser.state.size
            // state.size selects the header step: prefix bytes, then one byte kept in checksum,
            // then the length byte.
            if (j1 == RcConstants.mutableCounter) {
                // A prefix completed by an earlier frame starts over at index 0.
                if (parser.state.offset >= RcConstants.prefixBytes.size) {
                    val b6 = parser.state
                    b6.offset=0
                }
                val bs = parser.state.payload
                val b1 = parser.state
                val g = b1.offset
                b1.offset=g+1
                bs[g] = data
                // On a mismatch, drop the oldest byte and keep the rest, so a prefix starting one
                // byte later can still match.
                if (!prefixMatches(parser.state.payload, RcConstants.prefixBytes, parser.state.offset)) {
                    val g1 = parser.state.offset
                    var i2 = 1
                    while (i2 < g1) {
                        val i1=i2
                        i2=i1+1
                        parser.state.payload[i1 - 1] = parser.state.payload[i1]
                    }
                    val b2 = parser.state
                    val g3 = b2.offset
                    b2.offset=g3-1
                    return 0
                }
                if (b1.offset == RcConstants.prefixBytes.size) {
                    val b3 =parser.state
                    b3.size= RcConstants.minBufferSize
                }
            } else if (j1 == RcConstants.minBufferSize) {
                val b5 = parser.state
                b5.checksum=data
                val b6 =parser.state
                b6.size= RcConstants.defaultCapacity
            } else if (j1 == RcConstants.defaultCapacity) {
                val b5 = parser.state
                // The length is read unsigned, 0 to 255.
                b5.status= ByteConverter.unsignedByte(data)
                val b6 =parser.state
                b6.size= RcConstants.mutableCounter
                // Following bytes are now copied as body in consume.
                b6.type=1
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
