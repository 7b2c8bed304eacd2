/*
 * Runs the owner's retry after delayMillis through RetryAction.runAfterDelay.
 */
package app.runtime

internal class DelayedRetry(private val owner: RetryAction, private val delayMillis: Long) {
    suspend fun run() {
        RetryAction.runAfterDelay(owner, delayMillis)
    }
}
