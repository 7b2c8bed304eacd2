/*
 * Implements the app's server API against a V2 server's `api/` routes. It restores archived
 * sessions, refuses config edits, and reads VCS diff, status and branch information. Reads run on
 * Dispatchers.IO, are decoded with the shared `json` instance, and the V2 wire types are mapped
 * into the app's common models. Unarchiving reads the raw session first so its metadata can be
 * patched, then reads the session again to confirm the change.
 */
package com.dalvaro.andcode.core.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class OpenCodeV2ApiClient(
    val json: Json,
) : OpenCodeApi {

    override suspend fun unarchiveSession(id: String, directory: String?): OpenCodeSession {
        val current = rawSession(id)
        // Null out the marker this client stamps on archive.
        val metadata = JsonObject((current.metadata ?: emptyMap()) + (ARCHIVED_AT to JsonNull))
        // The PATCH writes back the whole merged metadata map, so existing keys survive. For
        // example, {"a":1, marker:"t"} becomes {"a":1, marker:null}. It also sends archived=false
        // in the same request.
        sendVoid(
            requestBuilder("api/session/${encodePath(id)}")
                .patch(jsonBody(buildJsonObject {
                    put("metadata", metadata)
                    put("archived", JsonPrimitive(false))
                })),
        )
        // The session is re-read because the PATCH returns nothing. If the server still reports an
        // archive time, `check` throws IllegalStateException.
        return session(id).also {
            check(it.time.archived == null) { "The server kept the session archived" }
        }
    }

    // Config edits are refused on V2; the message points the user at opencode.json.
    override suspend fun updateConfig(settings: JsonObject): OpenCodeConfig =
        throw UnsupportedOperationException(
            "This server is V2, which only accepts shell settings over the API. " +
                "Edit opencode.json on the server to change this configuration.",
        )

    override suspend fun vcsDiff(directory: String?, mode: String, context: Int?): List<FileChange> {
        val location = locationQuery(directory)
        // The location parameters are combined with a mode translated by v2DiffMode, so the
        // caller's mode string is never sent as is.
        val query = location + query("mode" to v2DiffMode(mode))
        return withContext(Dispatchers.IO) {
            executeRead(requestBuilder("api/vcs/diff", query).build()) { body: String ->
                json.decodeFromString(ListSerializer(V2FileChange.serializer()), body)
            }
        }
            .map(V2FileChange::toFileChange)
    }

    override suspend fun vcsInfo(directory: String?): OpenCodeVcsInfo {
        val query = locationQuery(directory)
        val info = withContext(Dispatchers.IO) {
            executeRead(requestBuilder("api/vcs", query).build()) { body: String ->
                json.decodeFromString(V2VcsInfo.serializer(), body)
            }
        }
        // An API error on `vcs/base` leaves the base unknown instead of failing
        // the branch read; a non-object answer is treated the same way.
        val base = try {
            (withContext(Dispatchers.IO) {
                // Only OpenCodeApiException is caught. A JSON object that fails V2VcsBase decoding
                // still throws and fails the whole call.
                executeRead(requestBuilder("api/vcs/base", locationQuery(directory)).build()) { body: String ->
                    json.decodeFromString(JsonElement.serializer(), body)
                }
            } as? JsonObject)?.let { json.decodeFromJsonElement(V2VcsBase.serializer(), it) }
        } catch (e: OpenCodeApiException) {
            null
        }
        val defaultBranch = info.branch?.defaultBranch
        return OpenCodeVcsInfo(
            branch = info.branch?.current,
            // Prefer the branch's default branch, then the server's base.
            defaultBranch = when {
                defaultBranch != null -> defaultBranch
                base != null -> base.name
                else -> null
            },
        )
    }

    override suspend fun vcsStatus(directory: String?): List<FileChange> {
        val query = locationQuery(directory)
        return withContext(Dispatchers.IO) {
            // This is the same request and decoding as vcsDiff, but without a mode parameter.
            executeRead(requestBuilder("api/vcs/status", query).build()) { body: String ->
                json.decodeFromString(ListSerializer(V2FileChange.serializer()), body)
            }
        }
            .map(V2FileChange::toFileChange)
    }

    companion object {
        /**
         * This metadata key is the marker stamped on archive. Unarchiving sets it to JSON null
         * rather than removing it.
         */
        const val ARCHIVED_AT = "andcode.archivedAt"
    }
}
