/*
 * Parses a response body, passes it through unwrapData and decodes the result as one
 * V2SessionInfo.
 */
package com.dalvaro.andcode.core.api

class CreateSessionCallback(
    private val client: OpenCodeV2ApiClient,
) : (String) -> V2SessionInfo {
    override fun invoke(raw: String): V2SessionInfo = client.json.decodeFromJsonElement(V2SessionInfo.serializer(), unwrapData(client.json.parseToJsonElement(raw)))
}
