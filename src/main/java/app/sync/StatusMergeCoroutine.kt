/*
 * Helpers that join pull request refs with fetched statuses and route load errors to the UI.
 */
package app.sync

import com.dalvaro.andcode.core.api.PullRequestRef
import com.dalvaro.andcode.core.api.PullRequestStatus
import app.R
import app.pullrequest.PullRequestEntry
import app.pullrequest.PullRequestListViewModel
import app.ui.SessionListUiState
import app.widget.SnapshotWrite

internal fun combineSessionState(state: SessionState, comparator: SortComparator): SessionListUiState {
    return SessionListUiState(state.sessions.sortedWith(comparator), comparator.order, comparator.ascending)
}

/**
 * Falls back to the generic error string when the throwable has no message.
 */
internal fun handleStatusError(it: Throwable, scope: SnapshotWrite) {
    val message = it.message ?: scope.context.getString(R.string.generic_error)
    scope.showError(message)
}

internal fun finishStatusError(it: Throwable, viewModel: PullRequestListViewModel) {
    viewModel.onLoadError(it)
}

/**
 * Unlike mergeStatuses, keeps every ref and pairs it with null when no status is cached.
 */
internal fun pairStatuses(it: List<PullRequestRef>, statuses: Map<String, PullRequestStatus>): List<PullRequestEntry> {
    return it.map { PullRequestEntry(it, statuses[it.key]) }
}
