package com.galbedex.rcsdk

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Runs a stand-in program of stubs/ for a test: waits for its "ready" line, keeps what it prints,
 * takes control lines, and stops it on close.
 */
class StandIn(vararg args: String) : AutoCloseable {
    private val process = ProcessBuilder(listOf("python3") + args.mapIndexed { i, a -> if (i == 0) "stubs/$a" else a })
        .redirectErrorStream(true).start()
    val lines = CopyOnWriteArrayList<String>()

    init {
        val reader = process.inputStream.bufferedReader()
        while (true) {
            val line = reader.readLine() ?: error("stand-in ended: $lines")
            lines.add(line)
            if (line.startsWith("ready")) break
        }
        Thread { reader.forEachLine { lines.add(it) } }.apply { isDaemon = true }.start()
    }

    fun send(line: String) = process.outputStream.run { write("$line\n".toByteArray()); flush() }

    /** Waits until a printed line contains text. */
    fun await(text: String, millis: Long = 5000): String {
        waitUntil(millis) { lines.any { it.contains(text) } }
        return lines.firstOrNull { it.contains(text) } ?: error("no '$text' in $lines")
    }

    fun pause(paused: Boolean) {
        val pids = listOf(process.pid()) + process.descendants().map { it.pid() }.toList()
        ProcessBuilder(listOf("kill", if (paused) "-STOP" else "-CONT") + pids.map { it.toString() }).start().waitFor()
    }

    override fun close() {
        // A paused stand-in would not act on the stop signal.
        pause(false)
        process.descendants().forEach { it.destroy() }
        process.destroy()
        process.waitFor()
    }

}

/** Polls done every 20 ms until it holds or millis have passed; tells whether it holds. */
fun waitUntil(millis: Long = 5000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + millis
    while (!done() && System.currentTimeMillis() < end) Thread.sleep(20)
    return done()
}
