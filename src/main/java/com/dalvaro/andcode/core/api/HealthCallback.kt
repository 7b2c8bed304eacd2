/*
 * Turns a health response body into OpenCodeHealth with the client's shared Json instance.
 */
package com.dalvaro.andcode.core.api

internal class HealthCallback(private val client: OpenCodeApiClient) : (String) -> OpenCodeHealth {
    override fun invoke(body: String): OpenCodeHealth =
        client.json.decodeFromString(OpenCodeHealth.serializer(), body)
}
