/*
 * Runs a poll block on the given dispatcher, then waits the interval, until the calling coroutine
 * is cancelled. A block that throws ends the polling with its exception.
 */
package app.scheduling

import app.sync.PollSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object PollScheduler {
    suspend fun schedule(source: PollSource, intervalMs: Long, block: suspend () -> Unit) {
        withContext(source) {
            while (true) {
                block()
                delay(intervalMs)
            }
        }
    }
}
