/*
 * Periodically refreshes the sessions of one assistant once they have been known long enough, and
 * prunes the monitor's bookkeeping for sessions that are gone. The loop runs only when invoked
 * with true and never returns on its own. All shared sets and maps are touched under the monitor's
 * lock.
 */
package app.sync

import app.runtime.AgentRuntime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

internal class StaleEntryCleaner(
    private val owner: SyncService,
    private val target: AgentRuntime,
) : suspend (Boolean) -> Unit {

    override suspend operator fun invoke(active: Boolean) {
        if (!active) return
        while (true) {
            delay(owner.pollIntervalMs)
            // The session ids are read once per round, and the same snapshot is used for both
            // pruning and refreshing.
            val ids = owner.state.value.sessionIds
            // Forget bookkeeping for sessions that are no longer known.
            synchronized(owner.lock) {
                owner.refreshedSessions.retainAll(ids)
                owner.firstSeenAt.keys.retainAll(ids)
                owner.lastRefreshAt.keys.retainAll(ids)
            }
            for (id in ids) {
                val now = owner.clock()
                val firstSeen = synchronized(owner.lock) {
                    // The first round that sees a session only records it. For example, with
                    // refreshAgeMs of 60000, refresh is first tried at least a minute later.
                    owner.firstSeenAt.getOrPut(id) { owner.clock() }
                }
                if (now - firstSeen < owner.refreshAgeMs) continue
                val lastRefresh = synchronized(owner.lock) { owner.lastRefreshAt[id] }
                // A session with a refresh recorded within refreshCooldownMs is skipped.
                if (lastRefresh != null && owner.clock() - lastRefresh < owner.refreshCooldownMs) continue
                try {
                    owner.refreshSession(target, id)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // On failure, the session's refresh marks are cleared before the error is
                    // reported with the session id.
                    synchronized(owner.lock) {
                        owner.refreshedSessions.remove(id)
                        owner.lastRefreshAt.remove(id)
                    }
                    owner.reportError(owner.messages.refreshErrorTitle(), e.message ?: "Unknown error", id)
                }
            }
        }
    }
}
