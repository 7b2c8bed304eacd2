/*
 * Implements OpenCodeApi over REST paths under "api/", resolved against a base URL that is parsed
 * lazily from the connection profile. Each request is built by requestBuilder and run in one of
 * two ways: execute blocks the calling thread, and executeRead suspends. Both close the response
 * and pass it to parseResponse along with a decode lambda. Concurrent maps in each instance hold
 * Mutexes, cached provider auth methods and OAuth attempt strings, so coroutines running in
 * parallel share them. Provider authorization uses a client derived from httpClient with longer
 * timeouts, and failed requests are summarized by formatHttpError.
 */
package com.dalvaro.andcode.core.api

import com.dalvaro.andcode.data.connection.ConnectionProfile
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.serializer
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import urls.ConnectionUrls

class OpenCodeV2ApiClient(
    private val profile: ConnectionProfile,
    internal val httpClient: OkHttpClient = OpenCodeApiClient.defaultHttpClient(profile),
    val json: Json = OpenCodeApiClient.defaultJson,
    internal val formRegistry: OpenCodeV2FormRegistry = OpenCodeV2FormRegistry()
) : OpenCodeApi {
    /**
     * The URL is parsed on first use, not in the constructor, so a malformed profile URL only
     * throws when the first request is built. Kotlin lazy runs the initializer again on the next
     * access after it throws.
     */
    private val baseUrl: HttpUrl by lazy {
        ConnectionUrls.parseBaseUrl(profile.baseUrl).getOrThrow()
    }
    // Provider authorization waits on the user, so it gets a longer read and call timeout.
    private val providerAuthHttpClient = httpClient.newBuilder()
        .readTimeout(PROVIDER_AUTH_TIMEOUT_MINUTES, TimeUnit.MINUTES)
        .callTimeout(PROVIDER_AUTH_TIMEOUT_MINUTES, TimeUnit.MINUTES)
        .build()
    private val sessionLocks = ConcurrentHashMap<String, Mutex>()
    /**
     * authMethodAt fills this cache. If two coroutines miss at the same time, both fetch the
     * methods and the last write wins.
     */
    private val integrationMethods = ConcurrentHashMap<String, List<V2IntegrationMethod>>()
    private val oauthAttempts = ConcurrentHashMap<String, String>()

    /**
     * Sessions are asked for newest first, with 200 per page and at most as many pages as
     * pagedElements allows. Each element is decoded as V2SessionInfo and then converted to
     * Session.
     */
    private suspend fun allSessions(directory: String?): List<Session> =
        pagedElements(
            SESSIONS_PATH,
            query("directory" to directory, "order" to "desc", "limit" to PAGE_LIMIT)
        )
            .map { json.decodeFromJsonElement(V2SessionInfo.serializer(), it) }
            .map { it.toSession() }

    /**
     * The session id goes through encodePath, so an id such as "a/b" stays a single path segment
     * ("a%2Fb").
     */
    private suspend fun applyAgent(sessionId: String, agent: String) {
        sendVoid(
            requestBuilder("api/session/${encodePath(sessionId)}/agent")
                .post(jsonBody(buildJsonObject { put("agent", agent) }))
        )
    }

    // The model is only sent when both provider and model are known; a blank variant is left out.
    private suspend fun applyModel(sessionId: String, providerId: String?, modelId: String?, variant: String?) {
        // If either part is missing, no request is sent at all. For example, providerId "p1",
        // modelId "m1" and variant " " produce {"model":{"id":"m1","providerID":"p1"}}.
        if (!providerId.isNullOrBlank() && !modelId.isNullOrBlank()) {
            val body = buildJsonObject {
                put("model", buildJsonObject {
                    put("id", modelId)
                    put("providerID", providerId)
                    variant?.takeUnless { it.isBlank() }?.let { put("variant", it) }
                })
            }
            sendVoid(
                requestBuilder("api/session/${encodePath(sessionId)}/model")
                    .post(jsonBody(body))
            )
        }
    }

    // Supported auth methods are cached per provider after the first lookup.
    private suspend fun authMethodAt(providerId: String, index: Int): V2IntegrationMethod {
        // The index counts positions in the filtered list, not in the server's raw list. A
        // provider whose methods all get filtered out is cached as an empty list and then fails on
        // the index check with the second message.
        val methods = integrationMethods[providerId]
            ?: integrations().firstOrNull { it.id == providerId }
                ?.methods
                ?.filter { isSupportedAuthMethod(it) && it.representable(json) }
                ?.also { integrationMethods[providerId] = it }
            ?: throw IllegalArgumentException("Provider $providerId has no auth methods")
        return methods.getOrNull(index)
            ?: throw IllegalArgumentException("Provider $providerId has no auth method $index")
    }

    // Doubles from 500 ms per attempt, capped at 15 s.
    private fun backoffMillis(attempt: Long): Long =
        ((1L shl attempt.toInt().coerceAtMost(5)) * 500L).coerceAtMost(15000L)

    /**
     * Only '/', '?' and '#' are escaped. Spaces and '%' pass through unchanged.
     */
    internal fun encodePath(value: String): String =
        value.replace("/", "%2F").replace("?", "%3F").replace("#", "%23")

    /**
     * The leading and trailing slashes are trimmed, and each segment is form-encoded with '+'
     * replaced by "%20". For example, "/src/my file.kt" becomes "src/my%20file.kt". A literal '+'
     * was already encoded to "%2B" before the replace, so it is unaffected.
     */
    private fun encodeRelativePath(path: String): String =
        path.trim('/').split('/').joinToString("/") { segment ->
            URLEncoder.encode(segment, Charsets.UTF_8.name()).replace("+", "%20")
        }

    /**
     * This blocks the thread until the response arrives. The use block closes the response even if
     * decode throws.
     */
    internal fun <T> execute(
        request: Request,
        client: OkHttpClient = httpClient,
        decode: (String) -> T
    ): T = client.newCall(request).execute().use { response ->
        parseResponse(request, response, decode)
    }

    private suspend fun <T> executeRead(
        request: Request,
        client: OkHttpClient = httpClient,
        decode: (String) -> T
    ): T = client.newCall(request).await().use { response ->
        parseResponse(request, response, decode)
    }

    /**
     * A form found through pendingForms is returned without being added to formRegistry.
     */
    private suspend fun form(formId: String, sessionId: String): V2Form {
        formRegistry.get(formId)?.let { return it }
        return pendingForms(sessionId).firstOrNull { it.id == formId }
            ?: throw OpenCodeApiException(404, "Question was not found")
    }

    // Auth failures and flagged responses never echo the body; otherwise the first three non-empty lines are kept.
    private fun formatHttpError(code: Int, body: String, hideBody: Boolean): String {
        // For example, code 500 with body "\n Error: boom\n\nat x\nat y\nat z" gives "Request
        // failed (HTTP 500): Error: boom at x at y", cut to 240 characters.
        if (!hideBody && code != 401 && code != 403) {
            val summary = body.lineSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .take(3)
                .joinToString(" ")
                .take(MAX_ERROR_BODY_CHARS)
            return if (summary.isBlank()) "Request failed (HTTP $code)" else "Request failed (HTTP $code): $summary"
        }
        return "Request failed (HTTP $code)"
    }

    /**
     * Because the function is reified, serializer<T>() is resolved at each call site. The blocking
     * execute runs on Dispatchers.IO.
     */
    private suspend inline fun <reified T> getData(
        path: String,
        query: List<Pair<String, String?>> = emptyList()
    ): T = withContext(Dispatchers.IO) {
        execute(requestBuilder(path, query).build()) { body ->
            json.decodeFromString(serializer<T>(), body)
        }
    }

    companion object {
        private const val EVENT_BUFFER_CAPACITY = 512

        private const val EVENT_PATH = "api/event"

        private const val MAX_ERROR_BODY_CHARS = 240

        private const val MAX_PAGES = 100

        private const val MCP_AUTH_UNSUPPORTED =
            "OpenCode V2 does not expose MCP OAuth over REST"

        /**
         * The limit is kept as a String because it is passed directly as a query value.
         */
        private const val PAGE_LIMIT = "200"

        private const val PROVIDER_AUTH_TIMEOUT_MINUTES = 6L

        private const val SESSIONS_PATH = "api/session"

        const val USERNAME = "opencode"

        private val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()

        private val V2_DIFF_MODES: Set<String> = setOf("working", "branch", "committed")

        private val TEXT_MIME_TYPES: Set<String> = setOf(
            "application/json",
            "application/xml",
            "application/javascript",
            "application/typescript",
            "application/yaml",
            "application/toml",
            "application/x-sh",
            "application/sql"
        )
    }
}
