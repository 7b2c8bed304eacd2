/*
 * Refreshes the controller's catalog and provider auth methods for one assistant. The catalog goes
 * into pathState, and the methods or the failure message go into authState.
 */
package app.settings2

import com.dalvaro.andcode.runtime.Assistant
import kotlinx.coroutines.flow.update

private class ProviderAuthLoader(
    private val controller: ProviderSettingsViewModel,
    private val assistant: Assistant,
) {
    suspend fun load() {
        val id = assistant.id()
        val stateFlow = controller.pathState
        val activeId = controller.providerRegistry.currentRuntimeState.value?.id()
        // The active assistant always gets null. Others try a live fetch, then keep the current
        // value, then fall back to the cached catalog.
        val fetched = if (id == activeId) null else
            runCatching { assistant.fetchCatalog() }.getOrNull()
                ?: stateFlow.value
                ?: controller.repository.cache?.let { cache ->
                    cache.lookup(id)?.catalog
                }
        stateFlow.value = fetched
        // On failure the methods are emptied, and a blank or missing message becomes null.
        runCatching { assistant.providerAuthMethods() }
            .onSuccess { controller.authState.update { s -> s.copy(methods = it, message = null) } }
            .onFailure { controller.authState.update { s ->
                s.copy(methods = emptyMap(), message = it.message?.takeIf(String::isNotBlank)) } }
    }
}
