/*
 * Implements the OpenCodeApi calls against an HTTP API under "api/" paths, turning JSON replies
 * into the app's own models. Reads run executeRead on Dispatchers.IO and decode the body with the
 * shared json instance, while writes build a JsonObject body and post it. completeProviderOAuth
 * needs an attempt already stored in oauthAttempts under the provider id, and fails otherwise.
 */
package com.dalvaro.andcode.core.api

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient

class OpenCodeV2ApiClient : OpenCodeApi {
    /**
     * Separate client passed to sendVoid only for the provider OAuth completion request.
     */
    private val providerAuthHttpClient = OkHttpClient()
    /**
     * Maps provider id to the attempt string used in the OAuth path; concurrent so different
     * coroutines can read and remove entries without extra locking.
     */
    private val oauthAttempts = ConcurrentHashMap<String, String>()

    override suspend fun commands(): List<OpenCodeCommand> {
        val payload = withContext(Dispatchers.IO) {
            executeRead(requestBuilder("api/command", emptyList()).build()) { body ->
                json.decodeFromString<List<V2Command>>(body)
            }
        }
        return payload.map { command ->
            OpenCodeCommand(
                name = command.name,
                description = command.description,
            )
        }
    }

    override suspend fun completeProviderOAuth(providerId: String, attemptId: Int, pin: String?): Boolean {
        // A missing entry throws IllegalStateException via error(), before any request is sent.
        val attempt = oauthAttempts[providerId] ?: error("OpenCode OAuth attempt was not started")
        val body = buildJsonObject {
            // A null or blank pin leaves the body as {}.
            pin?.takeIf(String::isNotBlank)?.let { put("code", it) }
        }
        sendVoid(
            requestBuilder(
                "api/integration/${encodePath(providerId)}/connect/oauth/${encodePath(attempt)}/complete",
            ).post(jsonBody(body)),
            providerAuthHttpClient,
        )
        // Reached only if sendVoid returns normally, so an exception leaves the attempt stored.
        oauthAttempts.remove(providerId)
        return true
    }

    override suspend fun config(): JsonObject {
        val jsonc = withContext(Dispatchers.IO) {
            executeRead(requestBuilder("api/config", emptyList()).build()) { body ->
                json.decodeFromString<JsonElement>(body)
            }
        }
        // Merges the "info" objects of all "document" entries into one object.
        return buildJsonObject {
            // A reply that is not an array yields {}; a key found in several documents keeps the
            // last value, e.g. info {a:1} then {a:2} gives {a:2}.
            for (item in jsonc as? JsonArray ?: emptyList()) {
                val document = item as? JsonObject ?: continue
                if (document.textOf("type") == "document") {
                    (document["info"] as? JsonObject)?.forEach { (key, value) -> put(key, value) }
                }
            }
        }
    }

    override suspend fun configProviders(): List<ConfiguredProvider> {
        val catalog = providers()
        // defaultModelId is null when catalog.default has no entry for the provider.
        return catalog.all.map { provider ->
            ConfiguredProvider(
                id = provider.id,
                name = provider.name,
                defaultModelId = catalog.default[provider.id],
                connected = provider.id in catalog.connected,
            )
        }
    }

    override suspend fun connectMcpServer(serverName: String): Boolean {
        val request = requestBuilder("api/experimental/mcp/${encodePath(serverName)}/connect")
            .post(jsonBody(JsonObject(emptyMap())))
        sendVoid(request)
        return true
    }

    override suspend fun createSession(title: String?, directory: String?): OpenCodeSession {
        val body = buildJsonObject {
            // Blank values are dropped: title "  " with directory "/tmp" sends
            // {"location":{"directory":"/tmp"}}.
            title?.takeIf(String::isNotBlank)?.let { put("title", it) }
            directory?.takeIf(String::isNotBlank)?.let {
                put("location", buildJsonObject { put("directory", it) })
            }
        }
        val payload = withContext(Dispatchers.IO) {
            execute(requestBuilder("api/session", emptyList()).post(jsonBody(body)).build()) { response ->
                json.decodeFromString<V2SessionInfo>(response)
            }
        }
        return payload.toSession()
    }

}
