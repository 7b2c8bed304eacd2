/*
 * Loads an assistant's lists, caches a non-empty result, and applies it to the session state only
 * while that assistant is still selected and active.
 */
package app.sync

import app.runtime.AgentRuntime
import app.messages.hasContent
import app.messages.withMessages
import kotlinx.coroutines.flow.update

suspend fun CatalogViewModel.applyRepository(r: AgentRuntime) {
    val models = loadListsAdopting(r).getOrNull()?.takeIf { it.hasContent() }
    models?.let { listCache?.put(r.id, it) }
    val current = repository.catalog.selected.value
    // Selection may change during the load; returning here keeps stale lists off another
    // assistant's view.
    if (current?.id != r.id) return
    sessionFlow.update { state ->
        if (state.active?.id == r.id) {
            if (models != null) state.withMessages(models) else state.copy(listState = state.savedListState)
        } else {
            state
        }
    }
}
