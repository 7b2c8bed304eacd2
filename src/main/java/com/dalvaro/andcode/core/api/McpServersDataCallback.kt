/*
 * Decodes a response body into a list of V2McpServer, after passing the parsed JSON through
 * unwrapData.
 */
package com.dalvaro.andcode.core.api

import kotlinx.serialization.builtins.ListSerializer

class McpServersDataCallback(
    private val client: OpenCodeV2ApiClient,
) : (String) -> List<V2McpServer> {
    override fun invoke(body: String): List<V2McpServer> =
        client.json.decodeFromJsonElement(ListSerializer(V2McpServer.serializer()), unwrapData(client.json.parseToJsonElement(body)))
}
