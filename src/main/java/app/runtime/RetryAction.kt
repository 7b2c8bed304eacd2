/*
 * Something that can run its retry; DelayedRetry runs it after a delay.
 */
package app.runtime

import kotlinx.coroutines.delay

fun interface RetryAction {
    suspend fun retry()

    companion object {
        /** Waits [delayMillis], then runs [owner]'s retry. */
        @JvmStatic
        suspend fun runAfterDelay(owner: RetryAction, delayMillis: Long) {
            delay(delayMillis)
            owner.retry()
        }
    }
}
