/*
 * Decodes a path info response body into OpenCodePathInfo using the client's Json configuration.
 */
/*
 * Decodes a response body into a V2LocationInfo by running the client's Json over the element that
 * parseDataElement returns.
 */
package com.dalvaro.andcode.core.api

import shared.parseDataElement

internal class PathInfoCallback(private val client: OpenCodeApiClient) : (String) -> OpenCodePathInfo {
    override fun invoke(body: String): OpenCodePathInfo =
        client.json.decodeFromString(OpenCodePathInfo.serializer(), body)
}

class V2PathInfoCallback(private val client: OpenCodeV2ApiClient) : (String) -> V2LocationInfo {
    override fun invoke(body: String): V2LocationInfo {
        val json = client.json
        val element = client.parseDataElement(body, json)
        return json.decodeFromJsonElement(V2LocationInfo.serializer(), element)
    }
}
