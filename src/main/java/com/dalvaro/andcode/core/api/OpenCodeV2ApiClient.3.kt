/*
 * Wraps calls to a v2 HTTP API in suspend functions that switch to the IO dispatcher, build
 * requests with v2Request and decode JSON bodies with the injected Json instance. parseResponse
 * turns a non-success status into an OpenCodeApiException, and the message hides more for
 * integration and credential paths. Query lists come from query, which drops null and blank
 * values. Forms fetched for a directory are recorded in formRegistry before they are returned.
 */
package com.dalvaro.andcode.core.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import z3.P

/**
 * Matched with startsWith against the encoded path, which begins with a slash, so
 * "/api/credential/42" also counts as sensitive.
 */
private val SENSITIVE_PATH_PREFIXES = listOf("/api/integration", "/api/credential")

private val TEXT_MIME_TYPES = setOf(
    "application/json",
    "application/xml",
    "application/javascript",
    "application/x-yaml",
    "application/yaml",
    "application/x-ndjson",
)

private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

class OpenCodeV2ApiClient(
    private val json: Json,
    private val formRegistry: OpenCodeV2FormRegistry,
) : OpenCodeApi {
    // Decodes the whole response as one FiniteFlow instead of going through the paging helpers.
    private suspend fun integrations(): FiniteFlow<OpenCodeIntegration> = withContext(Dispatchers.IO) {
        val request = v2Request(path = "api/integration", query = emptyList())
        executeRead(request) { body -> json.decodeFromString<FiniteFlow<OpenCodeIntegration>>(body) }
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
    private fun JsonElement.jsonBody(): RequestBody =
        toString().toRequestBody(JSON_MEDIA_TYPE)

    // The receiver is the directory, and a blank directory yields an empty query through query's
    // filtering.
    private fun String.locationQuery(): List<Pair<String, String>> =
        query(Pair("location[directory]", this))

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
        ).P()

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

    private suspend fun pendingForms(directory: String): Iterable<V2Form> {
        val forms = withContext(Dispatchers.IO) {
            val request = v2Request(
                path = "api/form",
                query = directory.locationQuery(),
            )
            executeRead(request) { body -> json.decodeFromString<List<V2Form>>(body) }
        }
        // Registration happens after the IO block returns, so a failed fetch registers nothing.
        forms.forEach(formRegistry::remember)
        return forms
    }

    private suspend inline fun <reified T> postData(
        path: String,
        body: JsonObject? = null,
        query: List<Pair<String, String>> = emptyList(),
    ): T = withContext(Dispatchers.IO) {
        val request = v2Request(path = path, query = query)
            .newBuilder()
            .post((body ?: JsonObject(emptyMap())).jsonBody())
            .build()
        executeRead(request) { responseBody -> json.decodeFromString<T>(responseBody) }
    }

    // For example, ("a" to "x", "b" to " ", "c" to null) yields only ("a", "x").
    private fun query(vararg values: Pair<String, String?>): List<Pair<String, String>> =
        values.mapNotNull { parameter -> parameter.second?.takeIf { it.isNotBlank() }?.let { parameter.first to it } }

    private suspend fun rawSession(sessionId: String): RawSession = withContext(Dispatchers.IO) {
        val request = v2Request(path = "api/session/${sessionId.encodePath()}", query = emptyList())
        // Single read with no paging, decoded straight into RawSession.
        executeRead(request) { body -> json.decodeFromString<RawSession>(body) }
    }

}
