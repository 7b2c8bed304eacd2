/*
 * Implements OpenCodeApi over V2 HTTP routes, covering project lookup, session deletion, MCP
 * disconnects, an event stream that reconnects on failure, and command execution. A per-session
 * Mutex held in sessionLocks makes agent and model selection and the command that depends on them
 * run as one unit. deleteSession drops that session's lock.
 */
package com.dalvaro.andcode.core.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.concurrent.ConcurrentHashMap

class OpenCodeV2ApiClient : OpenCodeApi {
    /**
     * Locks are created lazily by executeCommand. Concurrent commands on the same session id wait
     * for each other, while different sessions run in parallel.
     */
    private val sessionLocks = ConcurrentHashMap<String, Mutex>()

    override suspend fun currentProject(directoryHeader: String?): OpenCodeProject {
        val query = locationQuery(directoryHeader)
        val location = withContext(Dispatchers.IO) {
            executeRead(requestBuilder("api/location", query).build()) { body ->
                OpenCodeJson.decodeFromString(V2LocationInfo.serializer(), body.string())
            }
        }
        // Without a project, fall back to the global id and the location's directory.
        val project = location.project
        return OpenCodeProject(
            id = project?.id ?: "global",
            workspaceDirectory = project?.canonical ?: location.directory,
        )
    }

    override suspend fun deleteMessage(sessionId: String, messageId: String) {
        // V2 has no per-message delete.
        throw UnsupportedOperationException("OpenCode V2 cannot delete messages")
    }

    override suspend fun deleteSession(sessionId: String, directoryHeader: String?): Boolean {
        val builder = requestBuilder("api/session/${encodePath(sessionId)}").delete()
        sendVoid(builder)
        // If sendVoid throws, this line is skipped and the lock stays in the map.
        sessionLocks.remove(sessionId)
        return true
    }

    override suspend fun disconnectMcpServer(name: String): Boolean {
        val builder = requestBuilder("api/experimental/mcp/${encodePath(name)}/disconnect")
            .post(jsonBody(buildJsonObject { }))
        sendVoid(builder)
        return true
    }

    /**
     * Every retry collects this flow again, so each reconnect opens a fresh stream through
     * singleEventStream.
     */
    override fun events(): Flow<OpenCodeEvent> = flow {
        emitAll(singleEventStream())
    }.retryWhen { cause, attempt ->
        // Stop on client errors (status below 500); otherwise wait and reconnect.
        if (cause is OpenCodeApiException && cause.statusCode < 500) {
            false
        } else {
            // retryWhen counts attempt from 0, so the first reconnect waits backoffMillis(0).
            delay(backoffMillis(attempt))
            true
        }
    }

    override suspend fun executeCommand(
        sessionId: String,
        name: String,
        text: String,
        agent: String?,
        model: String?,
        variant: String?,
    ) {
        // Agent/model selection is session state, so selecting and running the command
        // happen under the session's lock.
        val lock = sessionLocks.getOrPut(sessionId) { Mutex() }
        lock.withLock {
            // A null or blank agent leaves the session's current agent unchanged.
            agent?.takeIf { it.isNotBlank() }?.let { applyAgent(sessionId, it) }
            // Because of limit 2, "p/m/x" yields provider "p" and modelId "m/x". A value without
            // "/" gives one part and no model is applied.
            model?.split("/", limit = 2)?.takeIf { it.size == 2 }
                ?.let { (provider, modelId) -> applyModel(sessionId, provider, modelId, variant) }

            val builder = requestBuilder("api/session/${encodePath(sessionId)}/command").post(
                jsonBody(buildJsonObject {
                    put("name", name)
                    put("text", text)
                }),
            )
            sendVoid(builder)
        }
    }
}
