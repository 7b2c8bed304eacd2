/*
 * Decodes a forked session's response body into an OpenCodeSession using the client's Json.
 */
package com.dalvaro.andcode.core.api

internal class ForkSessionCallback(private val client: OpenCodeApiClient) : (String) -> OpenCodeSession {
    override fun invoke(responseBody: String): OpenCodeSession =
        client.json.decodeFromString(OpenCodeSession.serializer(), responseBody)
}
