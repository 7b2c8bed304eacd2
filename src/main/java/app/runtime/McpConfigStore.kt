/*
 * agy's MCP configuration in the guest: /root/.gemini/antigravity/mcp_config.json, holding
 * {"mcpServers": {name: {"serverUrl": ...} | {"command": ...}}}. AddMcpServer writes it and
 * McpServerLoader lists it.
 */
package app.runtime

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

object McpConfigStore {
    private val json = Json { prettyPrint = true }

    fun file(installRoot: File) = File(installRoot, "root/.gemini/antigravity/mcp_config.json")

    /** A missing or unreadable file has no servers. */
    fun readServers(file: File): Map<String, JsonObject> = runCatching {
        (json.parseToJsonElement(file.readText()).jsonObject["mcpServers"] as JsonObject).mapValues { it.value.jsonObject }
    }.getOrDefault(emptyMap())

    fun read(installRoot: File): Map<String, JsonElement> = readServers(file(installRoot))

    fun write(installRoot: File, servers: Map<String, JsonElement>) {
        val target = file(installRoot).apply { parentFile?.mkdirs() }
        target.writeText(json.encodeToString(JsonElement.serializer(), JsonObject(mapOf("mcpServers" to JsonObject(servers)))))
    }
}
