/*
 * Fetches one ref's status; fetch time and in-flight mark are settled even if the request throws,
 * and a null result changes nothing.
 */
package app.sync

import com.dalvaro.andcode.core.api.PullRequestRef
import kotlinx.coroutines.flow.update

internal suspend fun PullRequestStatusCache.fetchStatus(ref: PullRequestRef) {
    val status = try {
        client.getPullRequest(ref)
    } finally {
        lastFetched[ref.key] = clock()
        inFlight.remove(ref.key)
    }
    if (status != null) {
        statusState.update { it + (ref.key to status) }
    }
}
