/*
 * Loads the runtime's MCP server list into the settings view model's state as a suspend step that
 * receives a coroutine scope. It first marks loading, then publishes the servers, the enabled
 * names and whether toggling is allowed, or stores the failure message; loading is cleared either
 * way.
 */
package app.settings2

import app.chat.runCatchingCancellable
import app.runtime.AgentRuntime
import app.runtime.ConfigurableAgentRuntime
import app.runtime.ProviderKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class LoadMcpServersContinuation(
    private val viewModel: RuntimeViewModel,
    private val runtime: AgentRuntime,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Clearing the error here hides a previous failure's message as soon as a reload starts.
        viewModel.uiState.update { it.copy(isLoading = true, error = null) }
        runCatchingCancellable { runtime.mcpServers() }
            .onSuccess { servers ->
                // Runtimes without a config count as allowing MCP changes.
                val canToggle =
                    (runtime as? ConfigurableAgentRuntime)?.runtimeConfig()?.allowsMcpChanges != false
                val enabledServers = viewModel.connectedServerNames(runtime, servers)
                viewModel.uiState.update {
                    // Toggling needs both the OPEN_CODE provider and a config that allows MCP
                    // changes, so any other provider gets false even when canToggle is true.
                    it.copy(
                        servers = servers,
                        isLoading = false,
                        enabledServers = enabledServers,
                        canToggleServers = viewModel.agent == ProviderKind.OPEN_CODE && canToggle,
                    )
                }
            }
            .onFailure { e ->
                viewModel.uiState.update { it.copy(isLoading = false, error = e.message) }
            }
    }
}
