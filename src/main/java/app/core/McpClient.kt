/*
 * The MCP calls SetServerEnabledContinuation makes on a runtime: enabling (toggling on) a server
 * connects it.
 */
package app.core

import app.runtime.AgentRuntime

class McpClient(private val runtime: AgentRuntime) {
    suspend fun toggleServer(name: String) = runtime.connectMcpServer(name)
}
