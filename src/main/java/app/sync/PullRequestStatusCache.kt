/*
 * Caches pull request statuses by ref key and publishes, per session id, the statuses of that
 * session's refs. Sessions load from the store at construction and all their refs are refreshed at
 * once. trackSession stores a session's refs and refreshes them. refreshRefs throttles by last
 * fetch time, and fetchStatus merges results into statusState, which combinedStatuses recombines
 * with sessions.
 */
package app.sync

import com.dalvaro.andcode.core.api.GitHubApiClient
import com.dalvaro.andcode.core.api.PullRequestRef
import com.dalvaro.andcode.core.api.PullRequestState
import com.dalvaro.andcode.core.api.PullRequestStatus
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Keeps each session's ref order but drops refs with no fetched status, so a session whose refs
 * are all unfetched maps to an empty list.
 */
internal fun mergeStatuses(sessions: Map<String, List<PullRequestRef>>, statuses: Map<String, PullRequestStatus>): Map<String, List<PullRequestStatus>> {
    return sessions.mapValues { (_, refs) ->
        refs.mapNotNull { statuses[it.key] }
    }
}

/**
 * Maintains a cached view of pull request statuses referenced by chat sessions and exposes a
 * derived snapshot mapping session identifiers to their dependent pull request statuses.
 */
class PullRequestStatusCache(
    internal val client: GitHubApiClient,
    private val scope: CoroutineScope,
    private val sessionStore: SessionStore,
    private val backoffEnabled: () -> Any?
) {
    internal val clock: () -> Long = System::currentTimeMillis

    internal val statusState = MutableStateFlow<Map<String, PullRequestStatus>>(emptyMap())
    val statusFlow: StateFlow<Map<String, PullRequestStatus>> = statusState.asStateFlow()

    private val sessionsState = MutableStateFlow(sessionStore.loadSessions())
    /**
     * Eagerly shared, so it recomputes on every session or status change even without collectors.
     */
    val combinedStatuses: StateFlow<Map<String, List<PullRequestStatus>>> =
        sessionsState.combine(statusState) { sessions, statuses ->
            mergeStatuses(sessions, statuses)
        }.stateIn(scope, SharingStarted.Eagerly, emptyMap())

    /**
     * Stamped after failed fetches too, so an erroring ref is throttled like a successful one.
     */
    internal val lastFetched = ConcurrentHashMap<String, Long>()
    /**
     * Keys whose launched fetch has not finished, preventing duplicate concurrent requests for one
     * ref.
     */
    internal val inFlight = ConcurrentHashMap.newKeySet<String>()

    init {
        refreshRefs(sessionsState.value.values.flatten())
    }

    fun refreshRefs(refs: List<PullRequestRef>) {
        refs.forEach { ref ->
            val last = lastFetched[ref.key]
            if (last != null) {
                val backoff = backoffEnabled() == true
                val state = statusState.value[ref.key]?.state
                // Example: a merged ref fetched 12 minutes ago is skipped with backoff (30-minute
                // interval) but refetched without it (10-minute interval); open or not-yet-known
                // refs wait 5 minutes or 1 minute.
                val interval = when (state) {
                    PullRequestState.MERGED, PullRequestState.CLOSED ->
                        if (backoff) 30 * 60_000L else 10 * 60_000L
                    else -> if (backoff) 5 * 60_000L else 60_000L
                }
                // Skip refs that were fetched recently enough.
                if (clock() - last < interval) {
                    return@forEach
                }
            }
            // add returns false while another fetch for this key is still running.
            if (inFlight.add(ref.key)) {
                scope.launch { fetchStatus(ref) }
            }
        }
    }

    fun trackSession(sessionId: String, refs: List<PullRequestRef>) {
        if (sessionId.isBlank() || refs.isEmpty()) {
            return
        }

        // Duplicates are removed keeping the first occurrence, then only the first five refs are
        // kept.
        val sortedRefs = refs.distinct().take(5)
        synchronized(lock) {
            val current = sessionsState.value[sessionId]
            // Lists compare by content, so unchanged refs skip the store write, though they are
            // still refreshed below.
            if (current != sortedRefs) {
                val updated = sessionStore.loadSessions() + (sessionId to sortedRefs)
                sessionsState.value = updated
                sessionStore.saveSessions(updated)
            }
        }
        refreshRefs(sortedRefs)
    }

    companion object {
        private val lock = Any()
    }
}
