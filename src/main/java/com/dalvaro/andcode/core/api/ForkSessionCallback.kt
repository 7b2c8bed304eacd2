/*
 * Decodes a forked session's response body into an OpenCodeSession using the client's Json.
 */
/*
 * Decodes a response body into V2SessionInfo, the same result type that CreateSessionCallback
 * produces.
 */
package com.dalvaro.andcode.core.api

internal class ForkSessionCallback(private val client: OpenCodeApiClient) : (String) -> OpenCodeSession {
    override fun invoke(responseBody: String): OpenCodeSession =
        client.json.decodeFromString(OpenCodeSession.serializer(), responseBody)
}

class V2ForkSessionCallback(
    private val client: OpenCodeV2ApiClient,
) : (String) -> V2SessionInfo {
    override fun invoke(raw: String): V2SessionInfo = client.json.decodeFromJsonElement(V2SessionInfo.serializer(), unwrapData(client.json.parseToJsonElement(raw)))
}
