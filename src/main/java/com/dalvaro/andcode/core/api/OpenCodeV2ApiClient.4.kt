/*
 * Implements the OpenCodeApi calls against an HTTP server whose endpoints sit under "api/".
 * requestBuilder is the shared entry point: it resolves a path against the profile's base URL,
 * adds query parameters, and attaches JSON and auth headers. reconcile replays the server's
 * current state as OpenCodeEvent values: pending permissions, pending forms and busy sessions. For
 * busy sessions it also restores their running tools into the event translator. Prompts are sent
 * as JSON and run through sendVoid, which turns any non-success status into an IOException.
 */
package com.dalvaro.andcode.core.api

import com.dalvaro.andcode.data.connection.ConnectionProfile

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request

class OpenCodeV2ApiClient(
    private val profile: ConnectionProfile,
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build(),
) : OpenCodeApi {
    override val capabilities = OpenCodeCapabilities(
        rawSessionEvents = false,
        messageUpdatedEvents = true,
        messageDeletedEvents = true,
        privacyModeFields = false,
    )

    /**
     * ignoreUnknownKeys lets responses carry fields the decoded classes lack without failing
     * decoding.
     */
    val json = Json { ignoreUnknownKeys = true }

    private suspend fun reconcile(
        translator: OpenCodeV2EventTranslator,
        emit: suspend (OpenCodeEvent) -> Unit,
    ) {
        // Each of the three recovery steps sits in its own runCatching, so a failed request or
        // parse in one step is dropped silently and the later steps still run.
        runCatching {
            val pendingPermissions = withContext(Dispatchers.IO) {
                val request = requestBuilder("api/permission/request")
                    .get()
                    .build()
                executeRead(request) { body -> json.decodeFromString<List<V2PermissionRequest>>(body) }
            }
            pendingPermissions.forEach {
                emit(OpenCodeEvent.PermissionAsked(it.toPermissionRequest()))
            }
        }
        runCatching {
            pendingForms(null).forEach {
                emit(OpenCodeEvent.QuestionAsked(it.toQuestionRequest(null)))
            }
        }
        runCatching {
            val active = withContext(Dispatchers.IO) {
                val request = requestBuilder("api/session/active")
                    .get()
                    .build()
                // Only the keys of this map are used, as session ids; the values are ignored.
                executeRead(request) { body -> json.decodeFromString<Map<String, JsonElement>>(body) }
            }
            active.keys.forEach { id ->
                emit(OpenCodeEvent.SessionStatusChanged(id, "busy"))
                // Restore the tool parts of a busy session from its latest assistant message.
                runCatching { seedRunningTools(id, translator) }
            }
        }
    }

    fun requestBuilder(path: String, query: List<Pair<String, String>> = emptyList()): Request.Builder {
        val url = getBaseUrl().resolve(path.removePrefix("/"))?.let { resolved ->
            val builder = resolved.newBuilder()
            query.forEach { (name, value) -> builder.addQueryParameter(name, value) }
            builder.build()
        } ?: throw IllegalArgumentException("Invalid API path")
        return Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .apply {
                // Basic auth is added only when the password is present and not blank, and the
                // user name is always "opencode".
                profile.password?.takeIf { it.isNotBlank() }?.let {
                    header("Authorization", Credentials.basic("opencode", it))
                }
            }
    }

    /**
     * Fetches the newest 20 messages in descending order, so the first assistant message found is
     * the latest one. It returns without seeding anything if none of the 20 is an assistant
     * message.
     */
    private suspend fun seedRunningTools(sessionId: String, translator: OpenCodeV2EventTranslator) {
        val request = requestBuilder(
            "api/session/${sessionId.encodePath()}/message",
            query("order" to "desc", "limit" to "20"),
        ).get().build()
        // A missing "data" array is treated as empty, and entries that are not objects are
        // dropped.
        val assistant = execute(request) { body -> json.parseToJsonElement(body).jsonObject.arrOf("data") ?: emptyList() }
            .filterIsInstance<JsonObject>()
            .firstOrNull { it.textOf("type") == "assistant" } ?: return
        assistant.arrOf("content")?.forEach { raw ->
            if (raw !is JsonObject || raw.textOf("type") != "tool") return@forEach
            val callId = raw.textOf("id") ?: return@forEach
            val state = raw["state"] as? JsonObject
            // Tool parts without an id are skipped. A missing name becomes an empty string, and a
            // missing state passes a null input.
            translator.seedTool(callId, raw.textOf("name").orEmpty(), state?.get("input"))
        }
    }

    private suspend fun sendPrompt(sessionId: String, request: PromptRequest) {
        val body = JsonObject(
            buildMap {
                put("text", JsonPrimitive(request.text))
                if (request.attachments.isNotEmpty()) {
                    put(
                        "files",
                        JsonArray(
                            request.attachments.map { attachment ->
                                buildJsonObject {
                                    put("uri", attachment.url)
                                    put("name", attachment.filename)
                                    put(
                                        "mention",
                                        JsonObject(
                                            buildMap {
                                                put("start", JsonPrimitive(0))
                                                put("end", JsonPrimitive(0))
                                                put("text", JsonPrimitive("@${attachment.filename}"))
                                            },
                                        ),
                                    )
                                }
                            },
                        ),
                    )
                }
                // resume is true unless the request asks for no reply.
                put("resume", JsonPrimitive(!request.noReply))
            },
        )
        sendVoid(requestBuilder("api/session/${sessionId.encodePath()}/prompt").post(jsonBody(body)))
    }

    /**
     * Runs the call on the IO dispatcher, and use closes the response. On success the body is
     * discarded. On a non-success status it throws IOException with the status code and the body
     * text.
     */
    private suspend fun sendVoid(builder: Request.Builder, client: OkHttpClient = httpClient) = withContext(Dispatchers.IO) {
        client.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("HTTP ${response.code}: ${response.body?.string()}")
            }
        }
    }

}
