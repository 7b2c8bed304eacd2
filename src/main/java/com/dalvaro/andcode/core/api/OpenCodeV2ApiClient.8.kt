/*
 * Implements OpenCodeApi over HTTP, turning file listing, search, file reads, session forking and
 * health calls into requests on api/... paths. Each call builds a request with requestBuilder from
 * a path and query pairs, then runs the blocking OkHttp work on Dispatchers.IO. executeRead or
 * execute decodes the JSON body into v2 types, which are mapped to the shared models after leaving
 * the IO context. fileContent reads the raw bytes itself so it can choose between text and base64.
 * Both MCP OAuth calls always throw.
 */
package com.dalvaro.andcode.core.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import java.util.Base64

class OpenCodeV2ApiClient(
    private val httpClient: OkHttpClient = OkHttpClient.Builder().build(),
) : OpenCodeApi {
    override suspend fun fileStatus(directory: String?): List<OpenCodeFileChange> {
        val query = directory.locationQuery()
        return withContext(Dispatchers.IO) {
            executeRead(requestBuilder("api/vcs/status", query).get().build()) { json.decodeFromString<List<V2FileChange>>(it) }
        }.map { entry -> entry.toFileChange() }
    }

    override suspend fun files(directory: String, path: String): List<OpenCodeFileNode> {
        // A blank path is sent as "." rather than as an empty parameter.
        val query = directory.locationQuery() + query("path" to path.ifBlank { "." })
        return withContext(Dispatchers.IO) {
            executeRead(requestBuilder("api/fs/list", query).get().build()) { json.decodeFromString<List<V2FsEntry>>(it) }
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
        val requestQuery = directory.locationQuery() + query(
            "query" to query,
            "type" to resolvedType,
            "limit" to limit?.toString(),
        )
        return withContext(Dispatchers.IO) {
            executeRead(requestBuilder("api/fs/find", requestQuery).get().build()) { json.decodeFromString<List<V2FsEntry>>(it) }
        }.map { entry -> entry.path }
    }

    override suspend fun fileContent(directory: String, path: String): OpenCodeFileContent = withContext(Dispatchers.IO) {
        // The file path goes into the URL path through encodeRelativePath, and only the directory
        // travels in the query.
        val request = requestBuilder("api/fs/read/${encodeRelativePath(path)}", directory.locationQuery()).get().build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw OpenCodeApiException(statusCode = response.code, message = "Request failed (HTTP ${response.code})")
            }
            // A missing body is treated as zero bytes and still passes through the text check.
            val bytes = response.body?.bytes() ?: byteArrayOf()
            // Parameters are dropped and the value lowercased, so "Text/Plain; charset=UTF-8"
            // becomes "text/plain". Text is always decoded as UTF-8, whatever charset was sent.
            val contentType = response.header("Content-Type")?.substringBefore(';')?.trim()?.lowercase()
            if (contentType.isTextual(bytes)) {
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
            execute(requestBuilder("api/session/${sessionId.encodePath()}/fork", emptyList()).post(body.jsonBody()).build()) {
                json.decodeFromString<V2SessionInfo>(it)
            }
        }.toSession()
    }

    override suspend fun health(): OpenCodeHealth = withContext(Dispatchers.IO) { healthCheck() }

    override suspend fun mcpAuth(name: String): OpenCodeMcpAuthStart {
        // Throws on every call, so callers must handle UnsupportedOperationException.
        throw UnsupportedOperationException("OpenCode V2 does not expose MCP OAuth over REST")
    }

    override suspend fun mcpAuthCallback(name: String, code: String): OpenCodeMcpStatus {
        throw UnsupportedOperationException("OpenCode V2 does not expose MCP OAuth over REST")
    }
}
