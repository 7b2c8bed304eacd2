/*
 * Removes the stored MCP auth for one server by running a shell command in the last session
 * directory.
 */
package app.runtime

import com.dalvaro.andcode.core.api.McpAuthRemoval

/**
 * `claude mcp logout <name>` を1回実行し、結果を [McpAuthRemoval] で返す。
 */
class ClaudeMcpLogoutJob(
    private val host: SessionRepository,
    private val lastSessionDirectory: () -> String?,
    private val serverName: String,
) {

    suspend fun run(): McpAuthRemoval {
        // Inside the single quotes, each quote in the name becomes '\'' so the shell reads it
        // literally; for example, a'b becomes 'a'\''b'.
        val r = host.runCommand(
            timeoutSeconds = 120,
            directory = lastSessionDirectory(),
            command = "/usr/bin/claude mcp logout '${serverName.replace("'", "'\\''")}' 2>&1",
        )
        // Success means only that execute returned non-null; the output is not inspected.
        return McpAuthRemoval(r != null)
    }
}
