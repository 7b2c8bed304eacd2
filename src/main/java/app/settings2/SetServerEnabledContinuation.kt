/*
 * Toggles one named MCP server through the client. On success it asks the view model to reload the
 * server list; on failure it only stores the error message.
 */
package app.settings2

import app.core.McpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class SetServerEnabledContinuation(
    private val client: McpClient,
    private val serverName: String,
    private val viewModel: McpSettingsViewModel,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        runCatching { client.toggleServer(serverName) }
            .onSuccess { viewModel.refreshMcpServers() }
            .onFailure { e ->
                viewModel.state.update { it.copy(error = e.message) }
            }
    }
}
