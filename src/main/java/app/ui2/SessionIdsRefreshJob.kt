/*
 * Copies the current refresh id set into the session's visibleIds state, replacing the previous
 * set.
 */
package app.ui2

import androidx.compose.runtime.State

import app.opencode.session.ChatSession

suspend fun sessionIdsRefreshJob(
    sessionIds: ChatSession,
    refreshIds: State<Set<String>>,
) {
    val ids = refreshIds.value
    sessionIds.visibleIds.value = ids
}
