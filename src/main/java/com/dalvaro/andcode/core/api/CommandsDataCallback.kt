/*
 * Turns a response body into a list of V2Command by parsing it, passing it through unwrapData and
 * decoding the result.
 */
package com.dalvaro.andcode.core.api

import kotlinx.serialization.builtins.ListSerializer

class CommandsDataCallback(
    private val client: OpenCodeV2ApiClient,
) : (String) -> List<V2Command> {
    override fun invoke(body: String): List<V2Command> = client.json.decodeFromJsonElement(ListSerializer(V2Command.serializer()), unwrapData(client.json.parseToJsonElement(body)))
}
