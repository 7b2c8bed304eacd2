/*
 * Exposes a status refresh as a callable suspend action.
 */
package app.account

import java.util.concurrent.CancellationException

/**
 * Refreshes the repository's status. Failures are swallowed; only
 * cancellation is passed on to the caller.
 */
class RefreshStatusAction(private val repository: AuthRepository) {
    suspend operator fun invoke() {
        // runCatching also catches CancellationException, so rethrowing it keeps coroutine
        // cancellation working.
        runCatching { repository.refreshStatus(false) }
            .onFailure { if (it is CancellationException) throw it }
    }
}
