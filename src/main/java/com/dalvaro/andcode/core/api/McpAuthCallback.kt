/*
 * Decodes the body that starts MCP authentication into McpAuthStart through the client's Json.
 */
package com.dalvaro.andcode.core.api

internal class McpAuthCallback(private val client: OpenCodeApiClient) : (String) -> McpAuthStart {
    override fun invoke(responseBody: String): McpAuthStart =
        client.json.decodeFromString(McpAuthStart.serializer(), responseBody)
}
