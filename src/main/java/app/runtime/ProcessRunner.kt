/*
 * Starting CLI processes the same way everywhere: one lock that spaces agent launches apart, the
 * process settings every launch gets, and reading a process's output with a time limit.
 */
package app.runtime

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread

object ProcessRunner {
    /** Held while an agent process starts, so that launches from all chats come one at a time. */
    @JvmStatic
    val launchLock = ReentrantLock()

    /** Standard input is closed, since the CLIs run without a terminal. */
    @JvmStatic
    fun configure(builder: ProcessBuilder): ProcessBuilder = builder.redirectInput(ProcessBuilder.Redirect.from(java.io.File("/dev/null")))

    /** Everything the process writes to stdout until it closes it, or null after [timeoutMs]. */
    @JvmStatic
    fun readOutput(process: Process, timeoutMs: Long): String? {
        val output = StringBuilder()
        val reader = thread(isDaemon = true) {
            runCatching { process.inputStream.bufferedReader().use { output.append(it.readText()) } }
        }
        reader.join(timeoutMs)
        if (reader.isAlive) return null
        return synchronized(output) { output.toString() }
    }
}
