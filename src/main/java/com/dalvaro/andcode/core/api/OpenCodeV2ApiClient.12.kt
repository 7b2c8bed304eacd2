package com.dalvaro.andcode.core.api

import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class OpenCodeV2ApiClient : OpenCodeApi {
    /**
     * Integration methods per provider ID, read by setProviderApiKey to pick the key form.
     */
    private val integrationMethods = ConcurrentHashMap<String, List<V2IntegrationMethod>>()

    override suspend fun renameSession(sessionID: String, title: String, directory: String?): OpenCodeSession {
        val request = requestBuilder("api/session/${sessionID.encodePath()}")
            .patch(
                jsonBody(
                    buildJsonObject {
                        put("title", title)
                    },
                ),
            )
        sendVoid(request)
        // The PATCH response is ignored, so a rename costs a second request to return the updated
        // session.
        return session(sessionID)
    }

    override suspend fun respondPermission(sessionID: String, permissionID: String, response: String, always: Boolean): Boolean {
        // An "always" request upgrades a one-time approval.
        val decision = if (always && response == "once") "always" else response
        // Example: always=true with response "once" sends "always", while "reject" is sent
        // unchanged whatever always is.
        val request = requestBuilder("api/session/${sessionID.encodePath()}/permission/${permissionID.encodePath()}/reply")
            .post(
                jsonBody(
                    buildJsonObject {
                        put("decision", decision)
                    },
                ),
            )
        sendVoid(request)
        // True only means sendVoid returned without throwing.
        return true
    }

    override suspend fun searchText(directory: String?, pattern: String): List<JsonObject> {
        throw UnsupportedOperationException("OpenCode V2 has no text search")
    }

    override suspend fun session(sessionID: String): OpenCodeSession =
        rawSession(sessionID).toSession()

    /**
     * messageID and directory are not sent with the request.
     */
    override suspend fun sessionDiff(sessionID: String, messageID: String?, directory: String?): List<OpenCodeFileChange> =
        getData<List<V2FileChange>>("api/session/${sessionID.encodePath()}/diff")
            .map { change -> change.toFileChange() }

    override suspend fun sessionTodo(sessionID: String, directory: String?): List<JsonObject> = emptyList()

    /**
     * Sessions with a non-null archived time are dropped.
     */
    override suspend fun sessions(directory: String?): List<OpenCodeSession> =
        allSessions(directory).filter { it.time.archived == null }

    override suspend fun setProviderApiKey(providerID: String, key: String, inputs: Map<String, String>?): Boolean {
        // Only the first "key" method counts; with none, a null form goes to answerFor, and
        // "answer" is added only when it returns non-null.
        val method = integrationMethods[providerID].orEmpty().firstOrNull { it.type == "key" }
        val content = buildJsonObject {
            put("key", key)
            answerFor(method?.form, inputs)?.let { put("answer", it) }
        }
        val request = requestBuilder("api/integration/${providerID.encodePath()}/connect/key")
            .post(jsonBody(content))
        sendVoid(request)
        return true
    }

    override suspend fun skills(): List<OpenCodeSkill> =
        getData<List<V2Skill>>("api/skill")
            .map { OpenCodeSkill(it.id, it.description) }

    /**
     * providerID and modelID are not sent; the body is an empty JSON object.
     */
    override suspend fun summarizeSession(sessionID: String, providerID: String, modelID: String): Boolean {
        sendVoid(
            requestBuilder("api/session/${sessionID.encodePath()}/compact")
                .post(jsonBody(JsonObject(emptyMap()))),
        )
        return true
    }

}
