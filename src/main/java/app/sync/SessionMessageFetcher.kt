/*
 * Loads usage for a list of sessions at the same time and reports progress to a producer channel.
 * It sorts sessions by assistant. Each remote assistant gets its own semaphore, and all other
 * sessions share one. It then launches a SessionUsageTask for each session, handing every task the
 * same result list and mutex.
 */
package app.sync

import app.runtime.RuntimeKind
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore

internal class SessionMessageFetcher(
    private val sessions: ArrayList<SessionItem>,
    private val repository: MessageCache,
) : suspend (ProducerScope<UsageProgress>) -> Unit {
    override suspend fun invoke(scope: ProducerScope<UsageProgress>) {
        // An empty list still sends one progress update of zero out of zero before returning.
        if (sessions.isEmpty()) {
            scope.send(UsageProgress(0, 0, emptyList()))
            return
        }
        // If two assistants share an id, associateBy keeps the last one.
        val assistants = repository.assistants().associateBy { it.id }
        val permits = repository.maxConcurrency
        val fallback = Semaphore(permits)
        // Every remote assistant gets its own concurrency limit; all others share one.
        val remote = sessions.mapNotNull { item ->
            val assistant = assistants[item.runtimeId]
            if (assistant != null && assistant.sourceKind == RuntimeKind.REMOTE) assistant.id else null
        }.distinct().associateWith { Semaphore(permits) }
        val results = ArrayList<ChatUsage>()
        val mutex = Mutex()
        scope.send(UsageProgress(0, sessions.size, emptyList()))
        for (item in sessions) {
            val assistant = assistants[item.runtimeId]
            val semaphore = if (assistant != null && assistant.sourceKind == RuntimeKind.REMOTE) {
                // getValue cannot miss, because the map was built from the same sessions under the
                // same remote test.
                remote.getValue(assistant.id)
            } else {
                fallback
            }
            // Tasks are launched, not awaited, so invoke returns once every task has started.
            scope.launch(
                block = SessionUsageTask(semaphore, mutex, repository, item, assistant, results, scope, sessions),
            )
        }
    }
}
