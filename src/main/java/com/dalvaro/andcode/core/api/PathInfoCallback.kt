/*
 * Decodes a path info response body into OpenCodePathInfo using the client's Json configuration.
 */
package com.dalvaro.andcode.core.api

internal class PathInfoCallback(private val client: OpenCodeApiClient) : (String) -> OpenCodePathInfo {
    override fun invoke(body: String): OpenCodePathInfo =
        client.json.decodeFromString(OpenCodePathInfo.serializer(), body)
}
