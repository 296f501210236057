/*
 * Smooths an integer stream by returning the truncated mean of up to the last maxFilterNum
 * samples, overwriting the oldest slot in turn once the buffer is full.
 */
package com.galbedex.rcsdk.async

class MovingAverageFilter @JvmOverloads constructor(private val maxFilterNum: Int = 5) {
    private val filterBuff = ArrayList<Int>(maxFilterNum)
    private var index = 0

    fun addSample(value: Int): Int {
        var sum = 0
        if (index >= maxFilterNum) {
            index = 0
        }
        var count = filterBuff.size
        if (count >= maxFilterNum) {
            filterBuff[index++] = value
        } else {
            filterBuff.add(value)
            ++count
        }

        for (i in 0 until count) {
            sum += filterBuff[i]
        }

        // Example with the default of 5: after samples 1..5, adding 6 overwrites the 1 and gives
        // 20/5 = 4.
        return sum / count
    }
}
