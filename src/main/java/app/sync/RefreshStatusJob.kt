/*
 * Collects the repository list and per-repository sessions together, re-syncing sessions whenever
 * either flow emits.
 */
package app.sync

import app.chat.ChatSessionViewModel
import kotlinx.coroutines.flow.combine

/** 同期状態をリフレッシュ */
internal suspend fun ChatSessionViewModel.refreshStatus() {
    repository.listState.combine(sessionsByRepo) { list, selection ->
        Pair(list, selection)
    }.collect {
            (repos, sessions) ->
        syncSessionsWithRepos(repos, sessions)
    }
}
