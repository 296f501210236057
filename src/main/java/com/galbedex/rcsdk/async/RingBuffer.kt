/*
 * Fixed-capacity circular byte FIFO guarded by one lock. write stores as many bytes as fit and
 * read returns as many as are stored, each returning the count moved, so callers must handle
 * partial transfers. readIndex equals writeIndex both when the buffer is drained and when it is
 * completely filled, so the empty and full flags tell those states apart.
 */
package com.galbedex.rcsdk.async

class RingBuffer {
    /**
     * read and write compute offsets against fifoSize, so it must match buffer.size; the no-arg
     * constructor allocates this 4 MiB default.
     */
    var fifoSize: Int = 4 * 1024 * 1024
    private var readIndex = 0
    private var writeIndex = 0
    private var buffer: ByteArray
    private var empty = true
    private var full = false
    private val lock = Any()

    constructor(fifoSize: Int) {
        this.fifoSize = fifoSize
        this.buffer = ByteArray(fifoSize)
    }

    constructor() {
        this.buffer = ByteArray(fifoSize)
    }

    fun read(data: ByteArray?, length: Int): Int {
        synchronized(lock) {
            val availableBytes: Int = available()
            if (length < 1 || empty || availableBytes == 0) {
                return 0
            }
            var i = length

            // i becomes min(length, stored). Taking everything stored sets empty, and any read
            // frees space, so full is cleared.
            if (availableBytes > i) {
                empty = false
            } else {
                i = availableBytes
                empty = true
            }

            if (full) {
                full = false
            }


            // Stored bytes are contiguous only when readIndex < writeIndex; the else branch also
            // covers the full case, where the two indices are equal.
            if (readIndex < writeIndex) {
                System.arraycopy(buffer, readIndex, data, 0, i)
                readIndex += i
            } else {
                // Example with fifoSize 8, readIndex 6 and writeIndex 2 (4 bytes stored), reading
                // 4: two bytes come from slots 6..7 and two from 0..1, and readIndex wraps to
                // 6+4-8 = 2.
                if (i > (fifoSize - readIndex)) {
                    System.arraycopy(buffer, readIndex, data, 0, fifoSize - readIndex)
                    System.arraycopy(
                        buffer,
                        0,
                        data,
                        fifoSize - readIndex,
                        i - (fifoSize - readIndex)
                    )
                } else {
                    System.arraycopy(buffer, readIndex, data, 0, i)
                }

                if (readIndex + i >= fifoSize) {
                    readIndex = readIndex + i - fifoSize
                } else {
                    readIndex += i
                }
            }

            return i
        }
    }

    fun write(data: ByteArray?, length: Int): Int {
        var length = length
        synchronized(lock) {
            val availableBytes: Int = available()
            if (length < 1 || full) {
                return 0
            }

            // Free space is fifoSize minus the bytes stored. A request that exactly fills it or
            // overflows it is clipped to that size and sets full, so the excess bytes are dropped.
            if (fifoSize - availableBytes > length) {
                full = false
            } else {
                length = fifoSize - availableBytes
                full = true
            }

            if (empty) {
                empty = false
            }


            // When writeIndex >= readIndex, free space wraps past the end of the array. Example
            // with fifoSize 8, readIndex 2 and writeIndex 6, writing 4: slots 6..7 and then 0..1
            // are filled, and writeIndex becomes 2.
            if (writeIndex >= readIndex) {
                if (fifoSize - writeIndex < length) {
                    System.arraycopy(data, 0, buffer, writeIndex, fifoSize - writeIndex)
                    System.arraycopy(
                        data,
                        fifoSize - writeIndex,
                        buffer,
                        0,
                        length - (fifoSize - writeIndex)
                    )

                    writeIndex = writeIndex + length - fifoSize
                } else {
                    System.arraycopy(data, 0, buffer, writeIndex, length)

                    if (writeIndex + length >= fifoSize) {
                        writeIndex = 0
                    } else {
                        writeIndex += length
                    }
                }
            } else {
                System.arraycopy(data, 0, buffer, writeIndex, length)

                if (writeIndex + length >= fifoSize) {
                    writeIndex = writeIndex + length - fifoSize
                } else {
                    writeIndex += length
                }
            }


            return length
        }
    }

    /**
     * Only the indices and flags are reset; old bytes stay in the array but cannot be read because
     * empty is true.
     */
    fun clear() {
        synchronized(lock) {
            readIndex = 0
            writeIndex = 0
            empty = true
            full = false
        }
    }


    fun available(): Int {
        synchronized(lock) {
            if (empty) {
                return 0
            }

            // Indices meet when the buffer is completely filled
            if (full) {
                return fifoSize
            }

            if (writeIndex >= readIndex) {
                return writeIndex - readIndex
            }

            return fifoSize - (readIndex - writeIndex)
        }
    }

}
