/*
 * Refreshes the controller's catalog and provider auth methods for one assistant. The catalog goes
 * into pathState, and the methods or the failure message go into modelState.
 */
package app.settings2

import app.runtime.AgentRuntime
import kotlinx.coroutines.flow.update

internal class ProviderAuthLoader(
    private val controller: ProviderSettingsViewModel,
    private val assistant: AgentRuntime,
) {
    suspend fun load() {
        val id = assistant.id
        val stateFlow = controller.pathState
        // A live fetch, then the current value, then the cached catalog.
        val fetched = runCatching { assistant.providers() }.getOrNull()
                ?: stateFlow.value
                ?: controller.repository.cache?.let { cache ->
                    cache[id]?.catalog
                }
        stateFlow.value = fetched
        // On failure the methods are emptied, and a blank or missing message becomes null.
        runCatching { assistant.providerAuthMethods() }
            .onSuccess { controller.modelState.update { s -> s.copy(methods = it, message = null) } }
            .onFailure { controller.modelState.update { s ->
                s.copy(methods = emptyMap(), message = it.message?.takeIf(String::isNotBlank)) } }
    }
}
