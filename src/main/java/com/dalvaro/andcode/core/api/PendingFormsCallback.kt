/*
 * Decodes a response body into a list of V2Form by applying the client's Json and a list
 * serializer to the element from parseDataElement.
 */
package com.dalvaro.andcode.core.api

import kotlinx.serialization.builtins.ListSerializer
import shared.parseDataElement

class PendingFormsCallback(private val client: OpenCodeV2ApiClient) : (String) -> List<V2Form> {
    override fun invoke(body: String): List<V2Form> {
        val json = client.json
        val element = client.parseDataElement(body, json)
        return json.decodeFromJsonElement(ListSerializer(V2Form.serializer()), element)
    }
}
