/*
 * Passes the repository and a predicate to l_2.l. The predicate is true when no ref in the list
 * has sessionId. Afterwards the function returns true.
 */
package app.ui2

import a4.I_2
import a4.l_2
import app.sync.RuntimeSessionRef

internal suspend fun hasSession(
    repository: I_2<List<RuntimeSessionRef>>,
    sessionId: String,
): Boolean {
    // Waits until no entry carries the given session id.
    l_2.l(repository) { current ->
        current.isEmpty() || current.none { it.session.id == sessionId }
    }
    return true
}
