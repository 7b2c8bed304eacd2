/*
 * Decodes a response body into a single V2Model by running the client's Json over the element from
 * parseDataElement.
 */
package com.dalvaro.andcode.core.api

import shared.parseDataElement

class ProviderModelCallback(private val client: OpenCodeV2ApiClient) : (String) -> V2Model {
    override fun invoke(body: String): V2Model {
        val json = client.json
        val element = client.parseDataElement(body, json)
        return json.decodeFromJsonElement(V2Model.serializer(), element)
    }
}
