/*
 * Decodes a response body into a map of string keys to JsonElement values, leaving each value
 * undecoded. The element comes from parseDataElement, and decoding fails unless it is a JSON
 * object.
 */
package com.dalvaro.andcode.core.api

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import shared.parseDataElement

class ReconcileMapCallback(private val client: OpenCodeV2ApiClient) : (String) -> Map<String, JsonElement> {
    override fun invoke(body: String): Map<String, JsonElement> {
        val json = client.json
        val element = client.parseDataElement(body, json)
        return json.decodeFromJsonElement(MapSerializer(String.serializer(), JsonElement.serializer()), element)
    }
}
