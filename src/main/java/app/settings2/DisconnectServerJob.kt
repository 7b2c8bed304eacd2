/*
 * Disconnects one named MCP server from an agent runtime and reports the outcome to the view
 * model. A ClaudeCodeProvider runtime goes through DisconnectClaudeServer, and any other runtime
 * uses its own disconnectMcpServer. On success the provider is reloaded; on failure the error
 * message goes into uiState.
 */
package app.settings2

import app.runtime.ClaudeCodeProvider
import core.DisconnectClaudeServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import runtime.AgentRuntime

internal class DisconnectServerJob(
    private val mcpClient: AgentRuntime,
    private val serverName: String,
    private val viewModel: RuntimeViewModel,
) {
    suspend fun run(scope: CoroutineScope) {
        // An exception from either branch ends up in onFailure, so uiState.error takes its
        // message, which may be null.
        runCatching {
            val provider = mcpClient as? ClaudeCodeProvider
            // Claude Code providers are disconnected on the IO dispatcher
            if (provider != null) {
                withContext(Dispatchers.IO) {
                    DisconnectClaudeServer(provider = provider, serverName = serverName)
                }
            } else {
                mcpClient.disconnectMcpServer(serverName)
            }
        }.onSuccess { viewModel.loadProvider() }
            .onFailure { viewModel.uiState.update { state -> state.copy(error = it.message) } }
    }
}
