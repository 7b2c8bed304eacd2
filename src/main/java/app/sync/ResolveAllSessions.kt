/*
 * Matches each ref to the first runtime with the same id, reads all matched sessions concurrently
 * within one scope, and keeps the ids whose read succeeded.
 */
package app.sync

import app.runtime.AgentRuntime
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Reads every session ref from its runtime in parallel and returns the ids of
 * the sessions that could be read. Refs whose runtime is not in [runtimes]
 * are skipped.
 */
suspend fun resolveAllSessions(
    sessionRefs: List<SessionItem>,
    runtimes: List<AgentRuntime>,
): List<String> {
    return coroutineScope {
        sessionRefs
            .mapNotNull { ref
                ->
                runtimes.firstOrNull { it.id == ref.runtimeId }
                    ?.let { runtime ->
                        runtime to ref.session.id
                    }
            }
            .map { (runtime, id) ->
                async { runCatching { runtime.session(id) }.map { id } }
            }
            .mapNotNull { it.await().getOrNull() }
    }
}
