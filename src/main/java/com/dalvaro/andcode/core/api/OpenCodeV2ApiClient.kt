/*
 * Implements OpenCodeApi over REST paths under "api/", resolved against a base URL that is parsed
 * lazily from the connection profile. Each request is built by requestBuilder and run in one of
 * two ways: execute blocks the calling thread, and executeRead suspends. Both close the response
 * and pass it to parseResponse along with a decode lambda. Concurrent maps in each instance hold
 * Mutexes, cached provider auth methods and OAuth attempt strings, so coroutines running in
 * parallel share them. Provider authorization uses a client derived from httpClient with longer
 * timeouts, and failed requests are summarized by formatHttpError.
 */

/*
 * Implements the OpenCodeApi calls against an HTTP server whose endpoints sit under "api/".
 * requestBuilder is the shared entry point: it resolves a path against the profile's base URL,
 * adds query parameters, and attaches JSON and auth headers. reconcile replays the server's
 * current state as OpenCodeEvent values: pending permissions, pending forms and busy sessions. For
 * busy sessions it also restores their running tools into the event translator. Prompts are sent
 * as JSON and run through sendVoid, which turns any non-success status into an OpenCodeApiException.
 */

/*
 * Wraps calls to a v2 HTTP API in suspend functions that switch to the IO dispatcher, build
 * requests with buildRequest and decode JSON bodies with the injected Json instance. parseResponse
 * turns a non-success status into an OpenCodeApiException, and the message hides more for
 * integration and credential paths. Query lists come from query, which drops null and blank
 * values. Forms fetched for a directory are recorded in formRegistry before they are returned.
 */

/*
 * Wraps the server's V2 HTTP API: session actions (abort, resume, delete, compact, remove a
 * message), a fetch of pending prompts, and a server-sent event stream. Action methods build
 * requests with the inherited requestBuilder and run them through sendVoid on the IO dispatcher.
 * The event stream reads lines on its own client, groups data lines into one payload per event,
 * translates each payload into events and reconciles after a ServerConnected event. Error bodies
 * decode into the private V2 error types, with messageForCode as the fallback.
 */

/*
 * Implements the OpenCode API against the v2 HTTP endpoints. Each call builds a request with
 * requestBuilder and encodePath, sends it on Dispatchers.IO through sendVoid or executeRead, and
 * maps the decoded v2 models into the app's own types. Answering a form needs the form registry to
 * already hold that form, and the form is forgotten once its reply is sent. OAuth connects record
 * the server's attempt id per provider.
 */

/*
 * Implements the OpenCodeApi calls against an HTTP API under "api/" paths, turning JSON replies
 * into the app's own models. Reads run executeRead on Dispatchers.IO and decode the body with the
 * shared json instance, while writes build a JsonObject body and post it. completeProviderOAuth
 * needs an attempt already stored in oauthAttempts under the provider id, and fails otherwise.
 */

/*
 * Implements OpenCodeApi over V2 HTTP routes, covering project lookup, session deletion, MCP
 * disconnects, an event stream that reconnects on failure, and command execution. A per-session
 * Mutex held in sessionLocks makes agent and model selection and the command that depends on them
 * run as one unit. deleteSession drops that session's lock.
 */

/*
 * Implements OpenCodeApi over HTTP, turning file listing, search, file reads, session forking and
 * health calls into requests on api/... paths. Each call builds a request with requestBuilder from
 * a path and query pairs, then runs the blocking OkHttp work on Dispatchers.IO. executeRead or
 * execute decodes the JSON body into v2 types, which are mapped to the shared models after leaving
 * the IO context. fileContent reads the raw bytes itself so it can choose between text and base64.
 * Both MCP OAuth calls always throw.
 */

/*
 * Adapts the v2 HTTP endpoints to OpenCodeApi by fetching JSON, decoding it into V2 DTOs and
 * mapping those to the app's models. The base URL comes from a lambda that is called on each
 * request, so a changed server address applies to the next call.
 */

/*
 * Sends prompts and lists provider authentication methods through the V2 integrations API. Each
 * prompt holds its session's mutex while the agent is applied, then the model, then the prompt is
 * sent, so concurrent prompts on one session cannot interleave these steps. Listing auth methods
 * walks the integration catalog, caches each integration's filtered methods and returns only
 * integrations with any left.
 */

/*
 * Adapts the OpenCode V2 REST endpoints to the OpenCodeApi interface. providers merges the
 * provider, model, integration and default-model lookups into one catalog, and the removal calls
 * send DELETE requests. Rejecting a question first resolves its form, then forgets it in the
 * shared form registry once the delete has been sent.
 */

/*
 * Implements the app's server API against a V2 server's `api/` routes. It restores archived
 * sessions, refuses config edits, and reads VCS diff, status and branch information. Reads run on
 * Dispatchers.IO, are decoded with the shared `json` instance, and the V2 wire types are mapped
 * into the app's common models. Unarchiving reads the raw session first so its metadata can be
 * patched, then reads the session again to confirm the change.
 */
package com.dalvaro.andcode.core.api

import com.dalvaro.andcode.data.connection.ConnectionProfile
import java.io.IOException
import java.net.URLEncoder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.serializer
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import shared.buildRequest
import urls.ConnectionUrls

/**
 * Matched with startsWith against the encoded path, which begins with a slash, so
 * "/api/credential/42" also counts as sensitive.
 */
private val SENSITIVE_PATH_PREFIXES = listOf("/api/integration", "/api/credential")

// Members used here and declared elsewhere in this class:
//   private suspend fun applyAgent(sessionId: String, agent: String)
//   private suspend fun applyModel(sessionId: String, providerId: String?, modelId: String?, variant: String?)
//   private suspend fun integrations(): List<V2Integration>
//   private suspend fun sendPrompt(sessionId: String, request: PromptRequest)

class OpenCodeV2ApiClient(
    private val profile: ConnectionProfile,
    internal val httpClient: OkHttpClient = OpenCodeApiClient.defaultHttpClient(profile),
    val json: Json = OpenCodeApiClient.defaultJson,
    internal val formRegistry: OpenCodeV2FormRegistry = OpenCodeV2FormRegistry(),
    private val projectId: String? = null,
    private val sessionTimeWindowMillis: Long? = null,
) : OpenCodeApi {
    private val http: OpenCodeHttpCore = OpenCodeHttpCore(json, httpClient)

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
    private suspend fun allSessions(directory: String?): List<OpenCodeSession> =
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
                ?.filter { it.isSupportedAuthMethod() && it.representable(json) }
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

    @JvmName("encodePathOf")
    internal fun String.encodePath(): String = encodePath(this)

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
        extractor: (String) -> T
    ): T = client.newCall(request).execute().use { response ->
        parseResponse(request, response, extractor)
    }

    internal suspend fun <T> executeRead(
        request: Request,
        client: OkHttpClient = httpClient,
        callback: (String) -> T
    ): T = client.newCall(request).await().use { response ->
        parseResponse(request, response, callback)
    }

    /**
     * A form found through pendingForms is returned without being added to formRegistry.
     */
    private suspend fun form(formId: String, sessionId: String): V2Form {
        formRegistry.get(formId)?.let { return it }
        return pendingForms(null).firstOrNull { it.id == formId }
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
        query: List<Pair<String, String>> = emptyList()
    ): T = withContext(Dispatchers.IO) {
        getDataCall<T>(path, query)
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

        /**
         * This metadata key is the marker stamped on archive. Unarchiving sets it to JSON null
         * rather than removing it.
         */
        const val ARCHIVED_AT = "andcode.archivedAt"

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

    override val capabilities = OpenCodeCapabilities(
        rawSessionEvents = false,
        messageUpdatedEvents = true,
        messageDeletedEvents = true,
        privacyModeFields = false,
    )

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
                executeRead(request, callback = PermissionRequestsCallback(this@OpenCodeV2ApiClient))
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
                executeRead(request, callback = ReconcileMapCallback(this@OpenCodeV2ApiClient))
            }
            active.keys.forEach { id ->
                emit(OpenCodeEvent.SessionStatusChanged(id, "busy"))
                // Restore the tool parts of a busy session from its latest assistant message.
                runCatching { seedRunningTools(id, translator) }
            }
        }
    }

    fun requestBuilder(path: String, query: List<Pair<String, String>> = emptyList()): Request.Builder {
        val url = baseUrl.resolve(path.removePrefix("/"))?.let { resolved ->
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


    // Decodes the whole response as one list instead of going through the paging helpers.
    private suspend fun integrations(): List<V2Integration> = withContext(Dispatchers.IO) {
        val request = buildRequest(path = "api/integration", query = emptyList())
        executeRead(request, callback = IntegrationsDataCallback(this@OpenCodeV2ApiClient))
    }

    private fun Request.isSensitive(): Boolean {
        val path = url.encodedPath
        return SENSITIVE_PATH_PREFIXES.any { path.startsWith(it) }
    }

    // Known textual MIME types count as text; without a specific type, the body is text when it has no NUL byte.
    private fun isTextual(contentType: String?, bytes: ByteArray): Boolean =
        when {
            // The null check must come first so the later branches can call methods on
            // contentType; an empty body has no NUL byte and so counts as text.
            contentType == null || contentType == "application/octet-stream" ->
                bytes.none { it == 0.toByte() }
            contentType.startsWith("text/") -> true
            contentType in TEXT_MIME_TYPES -> true
            contentType.endsWith("+json") -> true
            contentType.endsWith("+xml") -> true
            else -> false
        }

    // Serializes an already assembled JSON element as a request body.
    internal fun jsonBody(element: JsonElement): RequestBody =
        element.toString().toRequestBody(JSON_MEDIA_TYPE)

    // The receiver is the directory, and a blank directory yields an empty query through query's
    // filtering.
    private fun locationQuery(directory: String?): List<Pair<String, String>> =
        query(Pair("location[directory]", directory))

    // Asks for the newest messages first, 200 per page, with the session id path-encoded.
    private suspend fun messagePages(
        sessionId: String,
    ): List<JsonElement> =
        pagedElements(
            path = "api/session/${sessionId.encodePath()}/message",
            query = query(
                Pair("order", "desc"),
                Pair("limit", "200"),
            ),
        )

    private suspend fun pagedElements(
        path: String,
        query: List<Pair<String, String>> = emptyList(),
    ): List<JsonElement> = withContext(Dispatchers.IO) { fetchPagedElements(path = path, query = query) }

    private suspend inline fun <reified T> pagedList(
        path: String,
        query: List<Pair<String, String>> = emptyList(),
    ): List<T> =
        pagedElements(path = path, query = query).map { item -> json.decodeFromJsonElement<T>(item) }

    private inline fun <T> parseResponse(
        request: Request,
        response: Response,
        crossinline parse: (body: String) -> T,
    ): T {
        // The body is read before the status check so an error response's text can go into the
        // exception message; a missing body becomes an empty string.
        val body = response.body?.string() ?: ""
        if (!response.isSuccessful) {
            throw OpenCodeApiException(response.code, formatHttpError(response.code, body, request.isSensitive()))
        }
        return parse(body)
    }

    private suspend fun pendingForms(directory: String?): Iterable<V2Form> {
        val forms = withContext(Dispatchers.IO) {
            val request = buildRequest(
                path = "api/form",
                query = locationQuery(directory),
            )
            executeRead(request, callback = PendingFormsCallback(this@OpenCodeV2ApiClient))
        }
        // Registration happens after the IO block returns, so a failed fetch registers nothing.
        forms.forEach(formRegistry::remember)
        return forms
    }


    // For example, ("a" to "x", "b" to " ", "c" to null) yields only ("a", "x").
    private fun query(vararg values: Pair<String, String?>): List<Pair<String, String>> =
        values.mapNotNull { parameter -> parameter.second?.takeIf { it.isNotBlank() }?.let { parameter.first to it } }

    private suspend fun rawSession(sessionId: String): V2SessionInfo = withContext(Dispatchers.IO) {
        val request = buildRequest(path = "api/session/${sessionId.encodePath()}", query = emptyList())
        // Single read with no paging, decoded into the session with its metadata.
        executeRead(request, callback = RawSessionCallback(this@OpenCodeV2ApiClient))
    }

    /**
     * Uses the inherited generic get, which decodes the response into a list of Prompt.
     */
    suspend fun getPendingPrompts(sessionId: String): List<Prompt> = getData("api/session/$sessionId/prompt")

    /** Executes the request and ignores the response body. */
    private suspend fun sendVoid(builder: Request.Builder, client: OkHttpClient = httpClient) {
        withContext(Dispatchers.IO) {
            // The empty handler passed to execute means the response body is never read.
            execute(builder.build(), client) { }
        }
    }

    suspend fun resumeSession(sessionId: String, directory: String) {
        sendVoid(
            requestBuilder("api/session/$sessionId/resume", locationQuery(directory))
                .post(emptyJsonBody()),
        )
    }

    /**
     * Opens the server-sent event stream and emits the translated events.
     * The flow is closed when the stream fails or ends.
     */
    fun singleEventStream(): Flow<OpenCodeEvent> = channelFlow {
        // Separate client without read timeout for the long-lived SSE connection.
        val sseClient =
            httpClient
                .newBuilder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build()
        // The call is kept in a variable so that awaitClose can cancel it from outside the reader
        // coroutine.
        val call =
            sseClient.newCall(
                requestBuilder("api/event")
                    .header("Accept", "text/event-stream")
                    .header("Cache-Control", "no-cache")
                    .get()
                    .build(),
            )
        // A single translator serves the whole connection, and reconcile receives that same
        // instance.
        val translator = OpenCodeV2EventTranslator(json, formRegistry)
        val readerJob =
            launch(Dispatchers.IO) {
                try {
                    call.execute().use { response ->
                        if (!response.isSuccessful) {
                            throw OpenCodeApiException(
                                response.code,
                                "Event stream failed (HTTP ${response.code})",
                            )
                        }
                        val body = requireNotNull(response.body) { "Event stream had no body" }
                        body.source().use { source ->
                            val buffer = StringBuilder()
                            // isActive only stops the loop between lines, so a read that is
                            // blocked waiting for data ends only when awaitClose cancels the call.
                            while (isActive) {
                                // A null line means the stream has ended, which leaves the loop.
                                val line = source.readUtf8Line() ?: break
                                when {
                                    // A blank line ends an SSE event, so the buffered payload is
                                    // translated and then cleared; blank lines with nothing
                                    // buffered are skipped.
                                    line.isEmpty() -> {
                                        if (buffer.isNotEmpty()) {
                                            val events = translator.translate(buffer.toString())
                                            events.forEach { send(it) }
                                            // Reconcile after the server reports it is connected.
                                            if (events.any { it == OpenCodeEvent.ServerConnected }) {
                                                reconcile(translator) { send(it) }
                                            }
                                            buffer.setLength(0)
                                        }
                                    }
                                    // Data lines are joined with newlines, so "data: a" followed
                                    // by "data:b" yields "a\nb". Other fields and ":" comment
                                    // lines are ignored.
                                    line.startsWith("data:") -> {
                                        if (buffer.isNotEmpty()) buffer.append('\n')
                                        buffer.append(line.removePrefix("data:").removePrefix(" "))
                                    }
                                }
                            }
                            // Flushes a final payload that was not followed by a blank line.
                            if (buffer.isNotEmpty()) {
                                translator.translate(buffer.toString()).forEach { send(it) }
                            }
                        }
                        // End of stream is terminal, like an error.
                        throw IOException("Event stream closed")
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that a normal shutdown does not close the
                    // channel with an error.
                    throw e
                } catch (e: Throwable) {
                    // Closes the flow with the failure, including the IOException thrown at end of
                    // stream, so the collector's collect throws it.
                    close(e)
                }
            }
        // Runs when the collector stops or the channel closes; cancelling the call unblocks the
        // read.
        awaitClose {
            call.cancel()
            readerJob.cancel()
        }
    }

    suspend fun removeMessage(sessionId: String, messageId: String) {
        sendVoid(
            requestBuilder("api/session/$sessionId/message/$messageId").delete(),
        )
    }

    suspend fun compactSession(sessionId: String) {
        // Passes EMPTY_JSON_BODY directly, the same value that emptyJsonBody returns.
        sendVoid(requestBuilder("api/session/$sessionId/compact").post(EMPTY_JSON_BODY))
    }

    // --- internals ---

    /** Pulls the message text out of the V2 error body, falling back to [messageForCode]. */
    private fun parseErrorMessage(body: String?, code: Int): String {
        val error = decodeErrorBody(body) ?: return messageForCode(code)
        // The nested data.message wins over the top-level message; for example,
        // {"message":"x","data":{"message":"y"}} yields "y".
        return error.data?.message ?: error.message ?: messageForCode(code)
    }

    private fun decodeErrorBody(body: String?): V2ErrorBody? {
        if (body.isNullOrBlank()) return null
        // Malformed JSON gives null instead of throwing, which sends the caller to messageForCode.
        return runCatching {
            json.decodeFromString(V2ErrorBody.serializer(), body)
        }.getOrNull()
    }

    /** Empty JSON body for POST action endpoints. */
    private fun emptyJsonBody() = EMPTY_JSON_BODY

    /**
     * Every field defaults to null, so a body that lacks a field still decodes.
     */
    @kotlinx.serialization.Serializable
    private data class V2ErrorBody(
        val message: String? = null,
        val data: V2ErrorData? = null,
    )

    @kotlinx.serialization.Serializable
    private data class V2ErrorData(
        val message: String? = null,
    )

    override suspend fun abortSession(sessionId: String): Boolean = withContext(Dispatchers.IO) {
        abortSessionCall(sessionId)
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
            callback = AgentsDataCallback(this@OpenCodeV2ApiClient),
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
        val form = form(formId, sessionId)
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

    override suspend fun archivedSessions(directory: String?): List<OpenCodeSession> =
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
            authorizeProviderCall(connectPath, emptyList(), body)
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

    override suspend fun commands(): List<OpenCodeCommand> {
        val payload = withContext(Dispatchers.IO) {
            executeRead(requestBuilder("api/command", emptyList()).build(), callback = CommandsDataCallback(this@OpenCodeV2ApiClient))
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
            executeRead(requestBuilder("api/config", emptyList()).build(), callback = ConfigDataCallback(this@OpenCodeV2ApiClient))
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
            execute(requestBuilder("api/session", emptyList()).post(jsonBody(body)).build(), extractor = CreateSessionCallback(this@OpenCodeV2ApiClient))
        }
        return payload.toSession()
    }

    override suspend fun currentProject(directoryHeader: String?): OpenCodeProject {
        val query = locationQuery(directoryHeader)
        val location = withContext(Dispatchers.IO) {
            executeRead(requestBuilder("api/location", query).build(), callback = CurrentProjectDataCallback(this@OpenCodeV2ApiClient))
        }
        // Without a project, fall back to the global id and the location's directory.
        val project = location.project
        return OpenCodeProject(
            id = project?.id ?: "global",
            worktree = project?.canonical ?: location.directory,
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

    override suspend fun fileStatus(directory: String?): List<OpenCodeFileChange> {
        val query = locationQuery(directory)
        return withContext(Dispatchers.IO) {
            executeRead(requestBuilder("api/vcs/status", query).get().build(), callback = FileStatusDataCallback(this@OpenCodeV2ApiClient))
        }.map { entry -> entry.toFileChange() }
    }

    override suspend fun files(directory: String, path: String): List<OpenCodeFileNode> {
        // A blank path is sent as "." rather than as an empty parameter.
        val query = locationQuery(directory) + query("path" to path.ifBlank { "." })
        return withContext(Dispatchers.IO) {
            executeRead(requestBuilder("api/fs/list", query).get().build(), callback = FilesDataCallback(this@OpenCodeV2ApiClient))
        }.map { entry ->
            val name = entry.path.trimEnd('/')
            OpenCodeFileNode(
                name = name.substringAfterLast('/'),
                path = name,
                absolute = "${directory.trimEnd('/')}/$name",
                type = entry.type,
            )
        }
    }

    override suspend fun findFiles(
        directory: String,
        query: String,
        directories: Boolean?,
        type: String?,
        limit: Int?,
    ): List<String> {
        // An explicit type wins. Otherwise directories=false yields "file", while true or null
        // leaves the type unset.
        val resolvedType = type ?: directories?.takeIf { !it }?.let { "file" }
        val requestQuery = locationQuery(directory) + query(
            "query" to query,
            "type" to resolvedType,
            "limit" to limit?.toString(),
        )
        return withContext(Dispatchers.IO) {
            executeRead(requestBuilder("api/fs/find", requestQuery).get().build(), callback = FindFilesDataCallback(this@OpenCodeV2ApiClient))
        }.map { entry -> entry.path }
    }

    override suspend fun fileContent(directory: String, path: String): OpenCodeFileContent = withContext(Dispatchers.IO) {
        // The file path goes into the URL path through encodeRelativePath, and only the directory
        // travels in the query.
        val request = requestBuilder("api/fs/read/${encodeRelativePath(path)}", locationQuery(directory)).get().build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw OpenCodeApiException(statusCode = response.code, message = "Request failed (HTTP ${response.code})")
            }
            // A missing body is treated as zero bytes and still passes through the text check.
            val bytes = response.body?.bytes() ?: byteArrayOf()
            // Parameters are dropped and the value lowercased, so "Text/Plain; charset=UTF-8"
            // becomes "text/plain". Text is always decoded as UTF-8, whatever charset was sent.
            val contentType = response.header("Content-Type")?.substringBefore(';')?.trim()?.lowercase()
            if (isTextual(contentType, bytes)) {
                OpenCodeFileContent(type = "text", content = String(bytes, Charsets.UTF_8), mimeType = contentType)
            } else {
                OpenCodeFileContent(
                    type = "binary",
                    content = Base64.getEncoder().encodeToString(bytes),
                    encoding = "base64",
                    mimeType = contentType,
                )
            }
        }
    }

    override suspend fun forkSession(sessionId: String, messageId: String?): OpenCodeSession {
        val body = buildJsonObject {
            // A null or blank messageId is left out entirely, so the POST body is just {}.
            messageId?.takeUnless { it.isBlank() }?.let { put("messageID", it) }
        }
        return withContext(Dispatchers.IO) {
            execute(requestBuilder("api/session/${sessionId.encodePath()}/fork", emptyList()).post(jsonBody(body)).build(), extractor = V2ForkSessionCallback(this@OpenCodeV2ApiClient))
        }.toSession()
    }

    override suspend fun health(): OpenCodeHealth = withContext(Dispatchers.IO) { healthCall() }

    override suspend fun mcpAuth(name: String): McpAuthStart {
        // Throws on every call, so callers must handle UnsupportedOperationException.
        throw UnsupportedOperationException("OpenCode V2 does not expose MCP OAuth over REST")
    }

    override suspend fun mcpAuthCallback(name: String, code: String): McpAuthStatus {
        throw UnsupportedOperationException("OpenCode V2 does not expose MCP OAuth over REST")
    }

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
        val response = http.get(directoryScope(serverId, "api/workspace", query))
        // A 404 response or an empty JSON array body returns an empty list without decoding.
        // Because && binds tighter than ||, the array check only groups with isEmpty.
        if (response.status == 404 || response.body is JsonArray && response.body.isEmpty()) return emptyList()
        return http.decodeResponse<List<V2WorkspaceDto>>(response)
            .map { it.toSession(projectId = projectId, serverId = serverId) }
    }

    // The V2 location filter scopes a request to a directory.
    private fun directoryScope(directory: String, path: String, query: List<Pair<String, String>>): Request =
        requestBuilder(path, query + locationQuery(directory)).get().build()

    override suspend fun session(id: String, serverId: String): OpenCodeSession =
        getData<V2SessionInfo>("api/session/${encodePath(id)}", locationQuery(serverId)).toSession()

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


    // Prompts for one session are serialized through a per-session lock so that the
    // agent and model selection applied before a prompt belong to that prompt.
    override suspend fun promptAsync(sessionId: String, request: PromptRequest) {
        val mutex = sessionLocks.getOrPut(sessionId) { Mutex() }
        mutex.withLock {
            // A null or blank agent skips applyAgent, but applyModel still runs, even when every
            // model field is null.
            request.agent?.takeUnless { it.isBlank() }?.let { applyAgent(sessionId, it) }
            applyModel(sessionId, request.providerId, request.modelId, request.variant)
            sendPrompt(sessionId, request)
        }
    }

    // Build the provider-auth-method map from the V2 integrations catalog,
    // limited to the method kinds and definition shapes this client can represent.
    override suspend fun providerAuthMethods(): Map<String, List<ProviderAuthMethod>> {
        val result = LinkedHashMap<String, List<ProviderAuthMethod>>()
        for (integration in integrations()) {
            val supported = integration.methods.filter { it.isSupportedAuthMethod() && it.representable(json) }
            integrationMethods[integration.id] = supported
            // The LinkedHashMap keeps catalog order, for example methods [unsupported A, supported
            // B] map to [B].
            if (supported.isNotEmpty()) result[integration.id] = supported.map { it.toAuthMethod(json) }
        }
        return result
    }

    override suspend fun providers(): ProviderCatalog {
        val providers = getData<List<V2Provider>>("api/provider")
        // Only models whose enabled flag is explicitly false are dropped, so a null flag counts as
        // enabled.
        val models = getData<List<V2Model>>("api/model").filter { it.enabled != false }
        // Any failure while fetching integrations, not just an API error, yields an empty list so
        // the catalog still builds.
        val integrations = runCatching { integrations() }.getOrDefault(emptyList())
        // A missing default model is tolerated; only API errors are swallowed here.
        val defaultModel = try {
            getData<V2Model>("api/model/default")
        } catch (e: OpenCodeApiException) {
            null
        }
        val modelsByProvider = models.groupBy { it.providerID }
        val integrationsById = integrations.associateBy { it.id }
        // Listed providers keep server order, and ids seen only on models are appended. For
        // example, providers [a] with models on a and b gives [a, b].
        val providerIds = providers.map { it.id } + modelsByProvider.keys.filterNot { id -> providers.any { it.id == id } }
        // Integrations offering a supported auth method add their ids as well, and distinct drops
        // the repeats.
        val catalogProviders = (providerIds + integrations.filter { it.methods.any(V2IntegrationMethod::isSupportedAuthMethod) }.map { it.id }).distinct().map { id ->
            val provider = providers.find { it.id == id }
            OpenCodeProvider(
                id = id,
                name = provider?.name ?: integrationsById[id]?.name ?: id,
                models = modelsByProvider[id].orEmpty().associate { model -> model.id to model.toOpenCodeModel() },
            )
        }
        // A provider counts as connected when its activation is "enabled", and an integration
        // counts when it has any connection.
        val connected = providers.filter { it.activation == "enabled" }.map { it.id } +
            integrations.filter { it.connections.isNotEmpty() }.map { it.id }
        return ProviderCatalog(
            all = catalogProviders,
            default = defaultModel?.let { mapOf(it.providerID to it.id) }.orEmpty(),
            connected = connected.distinct(),
        )
    }

    override suspend fun rejectQuestion(sessionId: String, requestId: String): Boolean {
        val form = form(requestId, sessionId)
        val request = requestBuilder("api/session/${encodePath(form.sessionId)}/form/${encodePath(form.id)}").delete()
        sendVoid(request)
        formRegistry.forget(form.id)
        return true
    }

    override suspend fun removeMcpAuth(name: String): Boolean = throw UnsupportedOperationException("OpenCode V2 does not expose MCP OAuth over REST")

    override suspend fun removeProviderAuth(providerId: String): Boolean {
        // Every credential whose integrationID matches is deleted in turn. If none match, nothing
        // is sent and true is still returned.
        getData<List<V2Credential>>("api/credential")
            .filter { it.integrationID == providerId }
            .forEach { credential ->
                val request = requestBuilder("api/credential/${encodePath(credential.id)}").delete()
                sendVoid(request)
            }
        return true
    }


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

    override suspend fun vcsDiff(directory: String?, mode: String, context: Int?): List<OpenCodeFileChange> {
        val location = locationQuery(directory)
        // The location parameters are combined with a mode translated by v2DiffMode, so the
        // caller's mode string is never sent as is.
        val query = location + query("mode" to mode.v2DiffMode())
        return withContext(Dispatchers.IO) {
            executeRead(requestBuilder("api/vcs/diff", query).build(), callback = FileStatusDataCallback(this@OpenCodeV2ApiClient))
        }
            .map(V2FileChange::toFileChange)
    }

    override suspend fun vcsInfo(directory: String?): OpenCodeVcsInfo {
        val query = locationQuery(directory)
        val info = withContext(Dispatchers.IO) {
            executeRead(requestBuilder("api/vcs", query).build(), callback = getDataCallback<V2VcsInfo>(this@OpenCodeV2ApiClient))
        }
        // An API error on `vcs/base` leaves the base unknown instead of failing
        // the branch read; a non-object answer is treated the same way.
        val base = try {
            (withContext(Dispatchers.IO) {
                // Only OpenCodeApiException is caught. A JSON object that fails V2VcsBase decoding
                // still throws and fails the whole call.
                executeRead(requestBuilder("api/vcs/base", locationQuery(directory)).build()) { body: String ->
                    unwrapData(json.parseToJsonElement(body))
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

    override suspend fun vcsStatus(directory: String?): List<OpenCodeFileChange> {
        val query = locationQuery(directory)
        return withContext(Dispatchers.IO) {
            // This is the same request and decoding as vcsDiff, but without a mode parameter.
            executeRead(requestBuilder("api/vcs/status", query).build(), callback = FileStatusDataCallback(this@OpenCodeV2ApiClient))
        }
            .map(V2FileChange::toFileChange)
    }
}
