/*
 * Loads one session's usage under its runtime's concurrency limit, adds it to the shared results
 * and sends the progress so far.
 */
package app.sync

import app.runtime.AgentRuntime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

/**
 * The semaphore limits how many usage loads run at once. The mutex guards the results list, which
 * is shared across tasks.
 */
internal class SessionUsageTask(
    private val semaphore: Semaphore,
    private val mutex: Mutex,
    private val cache: MessageCache,
    private val item: SessionItem,
    private val assistant: AgentRuntime?,
    private val results: ArrayList<ChatUsage>,
    private val scope: ProducerScope<UsageProgress>,
    private val sessions: List<SessionItem>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // The permit is held only while loading, so adding the result and sending progress do not
        // take up a slot.
        val usage = semaphore.withPermit { cache.loadUsage(item, assistant) }
        // The add and the snapshot happen under one lock, so the count matches the list. For
        // example, the third of five sessions to finish gives UsageProgress(3, 5, three items),
        // and toList keeps later adds out of that list.
        val progress = mutex.withLock {
            results.add(usage)
            UsageProgress(results.size, sessions.size, results.toList())
        }
        // The send happens outside the lock, so a full channel suspends this task without blocking
        // other tasks from adding their results.
        scope.send(progress)
    }
}
