/*
 * Decodes a response body into a list of V2Project by applying the client's Json and a list
 * serializer to the element from parseDataElement.
 */
package com.dalvaro.andcode.core.api

import kotlinx.serialization.builtins.ListSerializer
import shared.parseDataElement

class ProjectsCallback(private val client: OpenCodeV2ApiClient) : (String) -> List<V2Project> {
    override fun invoke(body: String): List<V2Project> {
        val json = client.json
        val element = client.parseDataElement(body, json)
        return json.decodeFromJsonElement(ListSerializer(V2Project.serializer()), element)
    }
}
