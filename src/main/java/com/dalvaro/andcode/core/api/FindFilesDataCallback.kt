/*
 * Decodes in the same way as FilesDataCallback, into a list of V2FsEntry, so both replies must
 * share that entry shape.
 */
package com.dalvaro.andcode.core.api

import kotlinx.serialization.builtins.ListSerializer

class FindFilesDataCallback(
    private val client: OpenCodeV2ApiClient,
) : (String) -> List<V2FsEntry> {
    override fun invoke(body: String): List<V2FsEntry> = client.json.decodeFromJsonElement(ListSerializer(V2FsEntry.serializer()), unwrapData(client.json.parseToJsonElement(body)))
}
