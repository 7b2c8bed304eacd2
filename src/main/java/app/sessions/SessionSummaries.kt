/*
 * The sessions of every runtime at once, each with the runtime that owns it; a runtime that does
 * not answer adds none.
 */
package app.sessions

import app.runtime.AgentRuntime
import app.sync.SessionItem
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

suspend fun CoroutineScope.collectSessionSummaries(runtimes: List<AgentRuntime>): List<SessionItem> =
    runtimes.map { runtime ->
        async {
            try {
                runtime.sessions(null).map { SessionItem(runtime.id, runtime.kind, it) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emptyList()
            }
        }
    }.awaitAll().flatten()
