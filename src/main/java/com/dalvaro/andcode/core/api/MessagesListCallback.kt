/*
 * Decodes a JSON array body into a list of OpenCodeMessage, so an empty array yields an empty
 * list.
 */
package com.dalvaro.andcode.core.api

import kotlinx.serialization.builtins.ListSerializer

internal class MessagesListCallback(private val client: OpenCodeApiClient) : (String) -> List<OpenCodeMessage> {
    override fun invoke(body: String): List<OpenCodeMessage> =
        client.json.decodeFromString(ListSerializer(OpenCodeMessage.serializer()), body)
}
