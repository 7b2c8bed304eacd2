/*
 * Returns the payload from unwrapData as a raw JsonElement tree, so no typed model checks its
 * fields here.
 */
package com.dalvaro.andcode.core.api

import kotlinx.serialization.json.JsonElement

class ConfigDataCallback(
    private val client: OpenCodeV2ApiClient,
) : (String) -> JsonElement {
    override fun invoke(body: String): JsonElement = client.json.decodeFromJsonElement(JsonElement.serializer(), unwrapData(client.json.parseToJsonElement(body)))
}
