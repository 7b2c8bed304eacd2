/*
 * Implements the OpenCode API against the v2 HTTP endpoints. Each call builds a request with
 * requestBuilder and encodePath, sends it on Dispatchers.IO through sendVoid or executeRead, and
 * maps the decoded v2 models into the app's own types. Answering a form needs the form registry to
 * already hold that form, and the form is forgotten once its reply is sent. OAuth connects record
 * the server's attempt id per provider. The event stream reads server-sent events, turns wrapped,
 * sync and named events into type and payload pairs, reconnects after failures, and forwards
 * bridged events as Split(0, …).
 */
package com.dalvaro.andcode.core.api

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.util.concurrent.ConcurrentHashMap

public class OpenCodeV2ApiClient : OpenCodeApi {
    /**
     * Holds the forms that form() resolves; answerQuestion forgets an entry once its reply has
     * been sent.
     */
    private val formRegistry: OpenCodeV2FormRegistry = OpenCodeV2FormRegistry()

    /**
     * Keyed by provider id, so a later authorize call for the same provider overwrites the earlier
     * attempt id.
     */
    private val oauthAttempts: ConcurrentHashMap<String, String> = ConcurrentHashMap()

    /**
     * Up to 512 events can wait unconsumed; after that the producer suspends rather than dropping
     * events.
     */
    private fun singleEventStream(): Flow<SplitEvent> =
        callbackFlow(singleEventStreamBlock(this)).buffer(512)

    override suspend fun abortSession(sessionId: String) = withContext(Dispatchers.IO) {
        abortSessionBlock(this@OpenCodeV2ApiClient, sessionId)
    }

    override suspend fun addMcpServer(server: JsonObject): McpServer {
        // The name is required and is also the path segment. Config is taken from an explicit
        // "config" key or, failing that, from every other key: {"name":"fs","command":"x"} sends
        // config {"command":"x"}.
        val name = (server["name"] as? JsonPrimitive)?.contentOrNull ?: error("MCP server name is missing")
        val config = server["config"] ?: JsonObject(server.filterKeys { it != "name" })
        sendVoid(
            requestBuilder("api/experimental/mcp/" + encodePath(name))
                .put(jsonBody(buildJsonObject { put("config", config) })),
        )
        return McpServer(name = name)
    }

    override suspend fun agents(): List<OpenCodeAgent> = withContext(Dispatchers.IO) {
        executeRead(
            requestBuilder("api/agent", emptyList()).build(),
            callback = { body: String -> json.decodeFromString<List<V2Agent>>(body) },
        )
    }
        .filterNot { it.hidden == true }
        .map { agent ->
            OpenCodeAgent(
                name = agent.id,
                description = agent.description,
                mode = agent.mode,
            )
        }

    override suspend fun answerQuestion(
        sessionId: String,
        answers: List<List<String>>,
        formId: String,
    ): Boolean {
        val form = form(sessionId, formId)
        val answer = buildJsonObject {
            // Answers match fields by position. With fields [a, b] and answers [["x"]], only a is
            // sent, because b's answer is missing and empty answers are skipped.
            form.fields.forEachIndexed { index, field ->
                val value = answers.getOrElse(index) { emptyList() }
                if (value.isNotEmpty()) put(field.key, answerValue(field, value))
            }
        }
        sendVoid(
            requestBuilder("api/session/" + encodePath(form.sessionId) + "/form/" + encodePath(form.id) + "/reply")
                .post(jsonBody(buildJsonObject { put("answer", answer) })),
        )
        formRegistry.forget(form.id)
        return true
    }

    override suspend fun archiveSession(sessionId: String, projectId: String): OpenCodeSession {
        val metadata = rawSession(sessionId).metadata ?: emptyMap()
        // The existing metadata is merged in because the PATCH replaces the whole metadata object;
        // the archive time is in epoch milliseconds.
        val updated = metadata + ("andcode.archivedAt" to JsonPrimitive(System.currentTimeMillis()))
        sendVoid(
            requestBuilder("api/session/" + encodePath(sessionId))
                .patch(jsonBody(buildJsonObject { put("metadata", JsonObject(updated)) })),
        )
        // Fetches the session again so the returned value reflects the stored metadata.
        return session(sessionId)
    }

    override suspend fun archivedSessions(directory: String): List<OpenCodeSession> =
        allSessions(directory).filter { it.time.archived != null }

    override suspend fun authorizeProvider(
        providerId: String,
        methodIndex: Int,
        answers: Map<String, String>,
    ): ProviderAuthAuthorization? {
        val method = authMethodAt(providerId, methodIndex)
        // The id check runs before the type check, so a method with no id fails on the id even if
        // it is not OAuth.
        val methodId = method.id ?: error("OpenCode OAuth method has no id")
        require(method.type == "oauth") { "OpenCode auth method $methodIndex is not OAuth" }
        val connectPath = "api/integration/" + encodePath(providerId) + "/connect/oauth"
        val body = buildJsonObject {
            put("methodID", methodId)
            answerFor(method.form, answers)?.let { put("answer", it) }
        }
        val response = withContext(Dispatchers.IO) {
            executeRead(
                requestBuilder(connectPath, emptyList()).post(jsonBody(body)).build(),
                callback = { responseBody: String -> json.decodeFromString<V2OAuthAttempt>(responseBody) },
            )
        }
        // Stored so a later step can refer to this connect attempt by provider.
        oauthAttempts[providerId] = response.attemptID
        return ProviderAuthAuthorization(
            url = response.url,
            method = response.mode,
            instructions = response.instructions,
        )
    }

    /**
     * Any mode outside V2_DIFF_MODES falls back to "working", so "staged" becomes "working".
     */
    private fun String.v2DiffMode(): String = if (this in V2_DIFF_MODES) this else "working"

    private companion object {
        val V2_DIFF_MODES: Set<String> = setOf("working")
    }
}

private fun singleEventStreamBlock(target: OpenCodeV2ApiClient): suspend ProducerScope<SplitEvent>.() -> Unit = {
        val headers = target.session.auth.basicAuthHeader()
            ?.let { mapOf("Authorization" to it) }
            .orEmpty()
        flow<SplitEvent?> {
            while (true) {
                currentCoroutineContext().ensureActive()
                try {
                    // replay = 0 asks for no past events on each reconnect.
                    target.sseClient.connect("api/event", headers = headers, replay = 0).collect { (raw, event) ->
                        val root = raw.jsonObject
                        val wrappedType = root["type"].string()
                        // Sync envelopes are emitted only for names ending in ".1". Their type
                        // comes from data.type, and the payload is data.properties or the whole
                        // data object.
                        if (wrappedType == "sync") {
                            if (root["name"].string()?.endsWith(".1") == true) {
                                val data = root["data"]?.jsonObject ?: error("sync event is missing data")
                                emit(data["type"].string() ?: error("sync event is missing type") to (data["properties"] ?: data))
                            }
                        } else if (wrappedType != null) {
                            emit(wrappedType to (root["properties"] ?: root))
                        } else {
                            // No wrapper type: classify the event by its name and data instead.
                            val name = raw.jsonObject["name"].string()
                            val data = raw.jsonObject["data"]
                            when {
                                name == null -> Unit
                                name.endsWith(".1") -> emit(
                                    name.removeSuffix(".1") to requireNotNull(data),
                                )
                                // Here the type may be null when data has only properties.
                                data is JsonObject && ("type" in data || "properties" in data) -> emit(
                                    data["type"].string() to (data["properties"]),
                                )
                                event == "sync" -> Unit
                                else -> emit(
                                    name to requireNotNull(data),
                                )
                            }
                        }
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (exception: Exception) {
                    emit(null)
                }
                currentCoroutineContext().ensureActive()
                // Only the first configured delay is ever used, so every reconnect waits the same
                // time.
                delay(target.sseClient.reconnectDelaysMillis.first())
            }
        }.bridgeSseEvents(target.json).collect { send(Split(0, it)) }
    }

private suspend fun abortSessionBlock(target: OpenCodeV2ApiClient, sessionId: String) {
        val response = target.httpClient.newCall(
            target.requestBuilder("api/session/" + target.encodePath(sessionId) + "/abort")
                .post(EMPTY_BODY)
                .build(),
        ).await()
        // Only 202 and 204 count as success; any other status, 200 included, goes to
        // httpRequestFailed with the response body text.
        if (response.code != 204 && response.code != 202) {
            response.httpRequestFailed(response.body.string())
        }
    }
