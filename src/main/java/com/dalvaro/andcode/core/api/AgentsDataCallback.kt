/*
 * Parses a response body as JSON, passes the tree through unwrapData, and decodes the result as a
 * list of V2Agent.
 */
package com.dalvaro.andcode.core.api

import kotlinx.serialization.builtins.ListSerializer

class AgentsDataCallback(
    private val client: OpenCodeV2ApiClient,
) : (String) -> List<V2Agent> {
    override fun invoke(body: String): List<V2Agent> = client.json.decodeFromJsonElement(ListSerializer(V2Agent.serializer()), unwrapData(client.json.parseToJsonElement(body)))
}
