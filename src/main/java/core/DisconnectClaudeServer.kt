/*
 * Disconnects an MCP server from Claude Code (which has no live MCP control of its own here):
 * `claude mcp remove <name>` takes it out of the CLI's configuration. A failed command throws.
 */
package core

import app.runtime.ClaudeCodeProvider
import app.runtime.SessionRepository

fun DisconnectClaudeServer(provider: ClaudeCodeProvider, serverName: String) {
    val quoted = "'" + serverName.replace("'", "'\\''") + "'"
    checkNotNull(provider.host.runCommand(60, null, "${SessionRepository.CLAUDE_PATH} mcp remove $quoted")) { "claude mcp remove $serverName failed" }
}
