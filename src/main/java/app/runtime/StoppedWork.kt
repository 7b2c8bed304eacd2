/*
 * Bundles a stopped operation's process and jobs, so that cancel can stop every job and force-kill
 * the process, and what it started, if it is still alive.
 */
package app.runtime

import kotlinx.coroutines.Job

data class StoppedWork(
    val process: Process?,
    val readerJob: Job?,
    val lookupJob: Job?,
    val verifyTimeoutJob: Job?
) {
    fun cancel() {
        this.verifyTimeoutJob?.cancel()
        this.lookupJob?.cancel()
        this.readerJob?.cancel()
        this.process?.takeIf { process -> process.isAlive }?.let(CommandRunner::destroyProcess)
    }
}
