/*
 * Parses a response body, passes the tree through unwrapData, and decodes the result as a list of
 * V2Integration; decoding errors propagate to the caller.
 */
package com.dalvaro.andcode.core.api

import kotlinx.serialization.builtins.ListSerializer

class IntegrationsDataCallback(
    private val client: OpenCodeV2ApiClient,
) : (String) -> List<V2Integration> {
    override fun invoke(body: String): List<V2Integration> =
        client.json.decodeFromJsonElement(ListSerializer(V2Integration.serializer()), unwrapData(client.json.parseToJsonElement(body)))
}
