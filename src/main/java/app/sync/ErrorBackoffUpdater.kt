/*
 * Handles a flow error by putting its text into the monitor's state, waiting with exponential
 * backoff, and always asking for a retry.
 */
package app.sync

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ErrorBackoffUpdater(
    private val owner: SyncService,
) : suspend (FlowCollector<Any?>, Throwable, Long) -> Boolean {

    override suspend operator fun invoke(collector: FlowCollector<Any?>, error: Throwable, attempt: Long): Boolean {
        owner.state.update { current ->
            current.copy(
                errorMessage = error.message?.takeIf { !it.isBlank() }
                    ?: owner.messages.defaultErrorMessage(),
            )
        }
        val baseDelay = owner.retryBaseDelayMs
        if (baseDelay > 0L) {
            // Exponential backoff, doubling at most four times and capped at the maximum delay.
            val shift = attempt.toInt().coerceAtMost(4)
            delay((baseDelay * (1L shl shift)).coerceAtMost(owner.retryMaxDelayMs))
        }
        return true
    }
}
