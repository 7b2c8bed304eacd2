/*
 * Loads an assistant's lists, caches a non-empty result, and applies it to the session state only
 * while that assistant is still selected and active.
 */
package app.sync

import app.runtime.AgentRuntime
import app.state.hasItems
import app.state.withProviders
import kotlinx.coroutines.flow.update

suspend fun CatalogViewModel.applyRepository(r: AgentRuntime) {
    val models = loadDetails(r).getOrNull()?.takeIf { hasItems(it) }
    models?.let { listCache?.saveList(r.id, it) }
    val current = runtimeSource.activeRuntime.value
    // Selection may change during the load; returning here keeps stale lists off another
    // assistant's view.
    if (current?.id != r.id) return
    sessionFlow.update { state ->
        if (state.runtime?.id == r.id) {
            if (models != null) withProviders(state, models) else state.copy(isLoadingProviders = false)
        } else {
            state
        }
    }
}
