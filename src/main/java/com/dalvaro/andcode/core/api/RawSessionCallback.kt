/*
 * Decodes a response body into a V2SessionInfo by running the client's Json over the element that
 * parseDataElement returns.
 */
package com.dalvaro.andcode.core.api

import shared.parseDataElement

class RawSessionCallback(private val client: OpenCodeV2ApiClient) : (String) -> V2SessionInfo {
    override fun invoke(body: String): V2SessionInfo {
        val json = client.json
        val element = client.parseDataElement(body, json)
        return json.decodeFromJsonElement(V2SessionInfo.serializer(), element)
    }
}
