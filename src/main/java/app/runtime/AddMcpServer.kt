/*
 * Adds an MCP server, described by a JSON body, to the config file under the installed
 * environment, and returns it as an McpServer. Every check runs before anything is written. The
 * environment must be installed, the name must not be blank, and the body needs a URL or a
 * command; a failed check throws.
 */
package app.runtime

import com.dalvaro.andcode.core.api.McpServer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File

class AddMcpServer(
    private val environment: AntigravityBackend,
    private val body: JsonObject,
) {
  operator fun invoke(): McpServer {
    val installFiles: File = environment.store.installRoot() ?: error("Linux environment is not installed")
    val name = body["name"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
    if (name.isEmpty()) throw IllegalArgumentException("An MCP server needs a name")
    val url = body["url"]?.jsonPrimitive?.contentOrNull?.trim()?.takeUnless { it.isBlank() }
    val command = body["command"]?.jsonPrimitive?.contentOrNull?.trim()?.takeUnless { it.isBlank() }
    // A URL takes priority, so a body with both stores only serverUrl, and the returned server
    // carries no command.
    val entry = when {
      url != null -> buildJsonObject { put("serverUrl", url) }
      command != null -> buildJsonObject { put("command", command) }
      else -> error("An MCP server needs either a command or a URL")
    }
    val mcp = McpConfigStore.read(installFiles).toMutableMap()
    // An existing entry with the same name is replaced.
    mcp[name] = entry
    McpConfigStore.write(installFiles, mcp)
    return McpServer(
      name,
      null,
      if (url != null) "remote" else "local",
      if (url == null) command else null,
      url,
    )
  }
}
