/*
 * Makes sure each listed session id is registered as mapping to itself, and persists the registry
 * only when an entry changes.
 */
package app.runtime

import com.dalvaro.andcode.core.api.OpenCodeSession
import kotlinx.coroutines.CoroutineScope

class SessionSyncJob2(
    private val sessions: ArrayList<OpenCodeSession>,
    private val store: LineParser,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        sessions.forEach { session ->
            val registry = store.registry
            val id = session.id
            // The check and the write happen under the registry's monitor, so concurrent jobs
            // cannot persist halfway through an update.
            synchronized(registry) {
                if (registry.sessionIds[id] != id) {
                    registry.sessionIds[id] = id
                    registry.persist()
                }
            }
        }
    }
}
