/*
 * Decodes a JSON array body into OpenCodeProject values with the client's Json, keeping the
 * array's order.
 */
package com.dalvaro.andcode.core.api

import kotlinx.serialization.builtins.ListSerializer

internal class ProjectsListCallback(private val client: OpenCodeApiClient) : (String) -> List<OpenCodeProject> {
    override fun invoke(body: String): List<OpenCodeProject> =
        client.json.decodeFromString(ListSerializer(OpenCodeProject.serializer()), body)
}
