/*
 * Decodes a response body into V2SessionInfo, the same result type that CreateSessionCallback
 * produces.
 */
package com.dalvaro.andcode.core.api

class ForkSessionCallback(
    private val client: OpenCodeV2ApiClient,
) : (String) -> V2SessionInfo {
    override fun invoke(raw: String): V2SessionInfo = client.json.decodeFromJsonElement(V2SessionInfo.serializer(), unwrapData(client.json.parseToJsonElement(raw)))
}
