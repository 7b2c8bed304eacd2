/*
 * Wraps the server's V2 HTTP API: session actions (abort, resume, delete, compact, remove a
 * message), a fetch of pending prompts, and a server-sent event stream. Action methods build
 * requests with the inherited requestBuilder and run them through sendVoid on the IO dispatcher.
 * The event stream reads lines on its own client, groups data lines into one payload per event,
 * translates each payload into events and reconciles after a ServerConnected event. Error bodies
 * decode into the private V2 error types, with messageForCode as the fallback.
 */
package com.dalvaro.andcode.core.api

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

internal class OpenCodeV2ApiClient : OpenCodeV2ApiRuntime() {

    suspend fun abortSession(sessionId: String) {
        sendVoid(requestBuilder("api/session/$sessionId/abort").post(emptyJsonBody()))
    }

    /**
     * Uses the inherited generic get, which decodes the response into a list of Prompt.
     */
    suspend fun getPendingPrompts(sessionId: String): List<Prompt> = get("api/session/$sessionId/prompt")

    /** Executes the request and ignores the response body. */
    private suspend fun sendVoid(builder: Request.Builder, client: OkHttpClient = httpClient) {
        withContext(Dispatchers.IO) {
            // The empty handler passed to execute means the response body is never read.
            execute(builder.build(), client) { }
        }
    }

    suspend fun resumeSession(sessionId: String, directory: String) {
        sendVoid(
            requestBuilder("api/session/$sessionId/resume", directory)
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

    suspend fun deleteSession(sessionId: String) {
        sendVoid(requestBuilder("api/session/$sessionId").delete())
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
}
