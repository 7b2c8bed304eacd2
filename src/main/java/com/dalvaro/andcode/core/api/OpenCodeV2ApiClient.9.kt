/*
 * Adapts the v2 HTTP endpoints to OpenCodeApi by fetching JSON, decoding it into V2 DTOs and
 * mapping those to the app's models. The base URL comes from a lambda that is called on each
 * request, so a changed server address applies to the next call.
 */
package com.dalvaro.andcode.core.api

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class OpenCodeV2ApiClient(
    private val baseUrl: () -> OpenCodeBaseUrl,
    @JvmField val json: Json,
    private val http: OpenCodeHttpCore = OpenCodeHttpCore(json),
) : OpenCodeApi {
    override suspend fun projects(serverId: String): List<OpenCodeProject> =
        getData<List<V2Project>>("api/project").map { project ->
            OpenCodeProject(project.id, project.canonical ?: "", project.name)
        }

    override suspend fun sessions(directory: String, serverId: String): List<OpenCodeSession> {
        // listOfNotNull drops projectID and fromTime when their sources are null. fromTime is the
        // current time minus the window, clamped at zero: now 1000 with a 5000 window gives 0.
        val query = listOfNotNull(
            "workspaceOnly" query "false",
            projectId?.let { "projectID" query it },
            "parentDirectory" query directory,
            sessionTimeWindowMillis?.let { (SystemClock.wallTimeEpochMillis() - it).coerceAtLeast(0) }?.let { "fromTime" query it },
        )
        val response = http.get(directoryScope(baseUrl(), serverId, "api/workspace", query))
        // A 404 response or an empty JSON array body returns an empty list without decoding.
        // Because && binds tighter than ||, the array check only groups with isEmpty.
        if (response.status == 404 || response.body is JsonArray && response.body.isEmpty()) return emptyList()
        return http.decodeResponse<List<V2WorkspaceDto>>(response)
            .map { it.toSession(projectId = projectId, serverId = serverId) }
    }

    override suspend fun session(id: String, serverId: String): OpenCodeSession =
        get<V2Session>("api/session/$id", serverId).toSession(serverId, json)

    override suspend fun messages(sessionId: String): List<OpenCodeMessage> =
        messagePages(sessionId).mapNotNull { it as? JsonObject }.flatMap { it.toMessages(sessionId, json) }

    override suspend fun pathInfo(serverId: String): OpenCodePathInfo =
        getData<V2LocationInfo>("api/location", locationQuery(serverId)).let {
            // When no project or canonical path is present, the fourth field falls back to the
            // directory.
            OpenCodePathInfo("", "", "", it.project?.canonical ?: it.directory, it.directory)
        }

    override suspend fun mcpServers(): List<McpServer> =
        getData<List<V2McpServer>>("api/mcp").map { server ->
            val status = server.status as? JsonObject
            McpServer(
                name = server.name,
                status = status?.textOf("status") ?: (server.status as? JsonPrimitive)?.contentOrNull,
                error = status?.textOf("error"),
            )
        }

    override suspend fun pendingQuestions(serverId: String): List<QuestionRequest> =
        pendingForms(serverId).map { it.toQuestionRequest(serverId) }

    companion object
}
