/*
 * Fetches the MCP server map with a GET on the IO dispatcher and turns each entry into a McpServer
 * named by its key. Because tools arrives either as an array of names or as an object keyed by
 * name, it is reduced to a list of names, removed before decoding and restored with copy.
 */
package com.dalvaro.andcode.core.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

internal suspend fun OpenCodeApiClient.mcpServers(): List<McpServer> = withContext(Dispatchers.IO) {
    val request = requestBuilder("mcp").get().build()
    execute(request) { parseServers(it) }
}

/**
 * Parses `GET /mcp` whose body is a JSON object keyed by server name whose values look like
 * `{ "tools": ["bash", ...] | { "bash": { ... } } , ...extra status fields }`.
 */
private fun OpenCodeApiClient.parseServers(body: String): List<McpServer> {
    val obj = json.parseToJsonElement(body).jsonObject
    return obj.map { (name, value) ->
        val entry = value.jsonObject
        val toolsArray = entry["tools"]
        // For example, ["bash","git"] gives [bash, git], {"bash":{...}} gives [bash], and a
        // missing field or any other JSON value gives an empty list.
        val tools: List<String> = when (toolsArray) {
            is JsonArray -> toolsArray.mapNotNull { (it as? JsonPrimitive)?.content }
            is JsonObject -> toolsArray.keys.toList()
            else -> emptyList()
        }
        // "tools" comes as an array or an object, so it is left out before decoding;
        // the server name is added as the "name" field.
        val flattened = JsonObject(
            entry.filterKeys { it != "tools" } + ("name" to JsonPrimitive(name))
        )
        // Whatever tools value McpServer decodes is replaced by the list normalized above.
        json.decodeFromJsonElement(McpServer.serializer(), flattened).copy(tools = tools)
    }
}
