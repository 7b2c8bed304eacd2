/*
 * Decodes a response body into a list of V2FileChange; malformed JSON or a mismatched shape makes
 * kotlinx.serialization throw.
 */
package com.dalvaro.andcode.core.api

import kotlinx.serialization.builtins.ListSerializer

class FileStatusDataCallback(
    private val client: OpenCodeV2ApiClient,
) : (String) -> List<V2FileChange> {
    override fun invoke(body: String): List<V2FileChange> = client.json.decodeFromJsonElement(ListSerializer(V2FileChange.serializer()), unwrapData(client.json.parseToJsonElement(body)))
}
