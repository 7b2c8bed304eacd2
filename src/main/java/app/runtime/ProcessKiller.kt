/*
 * Watchdog that waits a fixed 60 seconds, then tears down a still-running process tree and flags
 * the kill for the caller.
 */
package app.runtime

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/** Force-kills [process] if it is still alive after 60 seconds, and records that in [killed]. */
private suspend fun killProcessAfterDelay(process: Process, killed: Ref.BooleanRef) {
    delay(60_000)
    if (process.isAlive) {
        killed.element = true
        runCatching { killProcessTree(process) }
        process.destroyForcibly()
    }
}
