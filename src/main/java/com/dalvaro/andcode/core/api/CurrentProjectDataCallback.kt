/*
 * Decodes a response body into one V2LocationInfo, after passing the parsed tree through
 * unwrapData.
 */
package com.dalvaro.andcode.core.api

class CurrentProjectDataCallback(
    private val client: OpenCodeV2ApiClient,
) : (String) -> V2LocationInfo {
    override fun invoke(body: String): V2LocationInfo = client.json.decodeFromJsonElement(V2LocationInfo.serializer(), unwrapData(client.json.parseToJsonElement(body)))
}
