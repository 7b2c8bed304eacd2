/*
 * Decodes an MCP authentication status response body into McpAuthStatus with the client's Json.
 */
package com.dalvaro.andcode.core.api

internal class McpAuthStatusCallback(private val client: OpenCodeApiClient) : (String) -> McpAuthStatus {
    override fun invoke(responseBody: String): McpAuthStatus =
        client.json.decodeFromString(McpAuthStatus.serializer(), responseBody)
}
