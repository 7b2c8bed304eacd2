/*
 * Waits on the session list with a predicate (Flow.first). The predicate is true when no ref in the list
 * has sessionId. Afterwards the function returns true.
 */
package app.ui2

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import app.sync.SessionItem as RuntimeSessionRef

internal suspend fun awaitSessionGone(
    sessions: StateFlow<List<RuntimeSessionRef>>,
    sessionId: String,
): Boolean {
    // Waits until no entry carries the given session id.
    sessions.first { current ->
        current.isEmpty() || current.none { it.session.id == sessionId }
    }
    return true
}
