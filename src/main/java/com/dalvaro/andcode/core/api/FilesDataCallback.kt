/*
 * Parses a response body, passes the tree through unwrapData, and decodes the result as a list of
 * V2FsEntry.
 */
package com.dalvaro.andcode.core.api

import kotlinx.serialization.builtins.ListSerializer

class FilesDataCallback(
    private val client: OpenCodeV2ApiClient,
) : (String) -> List<V2FsEntry> {
    override fun invoke(body: String): List<V2FsEntry> = client.json.decodeFromJsonElement(ListSerializer(V2FsEntry.serializer()), unwrapData(client.json.parseToJsonElement(body)))
}
