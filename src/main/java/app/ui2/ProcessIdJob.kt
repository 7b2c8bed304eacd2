/*
 * Runs one tracked event through its owner's action and requests a retry when the action returns
 * false. Other exceptions go to onError, cancellation is rethrown, and the id always leaves the
 * owner's pending set.
 */
package app.ui2

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

class ProcessIdJob(
    val owner: PendingIdTracker,
    val event: WakeEvent,
    val id: String,
) {
    suspend fun run() {
        try {
            val ok = owner.action(id, event)
            if (!ok) {
                owner.onRetry(id, event)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            owner.onError(id, event, e)
        } finally {
            owner._pendingIds.update { pendingIds -> pendingIds - id }
        }
    }
}
