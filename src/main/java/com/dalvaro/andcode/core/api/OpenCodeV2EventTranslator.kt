/*
 * Turns one server-sent event payload into the app's events. Payloads are {type, data} on the V2
 * stream and {type, properties} on the v1 stream (each in a {directory, payload} envelope on its
 * server-wide "global/event" stream); the event types and their contents are shared.
 * Forms seen in events are remembered in the form registry, and tools seeded after a reconnect
 * lend their name and input to later updates of the same call.
 */
package com.dalvaro.andcode.core.api

import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Holds its form registry and seeded tool table for its whole lifetime. Both are ConcurrentHashMap
 * stores, so seeding and translating share them without an outside lock.
 */
class OpenCodeV2EventTranslator(
    private val json: Json,
    private val formRegistry: OpenCodeV2FormRegistry,
) {
    /**
     * Keyed by tool call id and holding the tool name with its input; a second seed for the same
     * call replaces the first.
     */
    private val seededTools = ConcurrentHashMap<String, Pair<String, JsonElement?>>()

    /** Remembers a running tool of a busy session, so its updates keep the tool's name and input. */
    fun seedTool(callId: String, name: String, input: JsonElement?) {
        seededTools[callId] = name to input
    }

    fun translate(payload: String): List<OpenCodeEvent> {
        // A payload that is not JSON, or not a JSON object, yields no events. An envelope is
        // unwrapped to its payload object; any other object is read as the event itself.
        val root = runCatching { json.parseToJsonElement(payload).jsonObject }.getOrNull()?.let { it.objOf("payload") ?: it } ?: return emptyList()
        val type = root.textOf("type") ?: return emptyList()
        // v1 "properties" wins over V2 "data". With neither present, the empty object makes every
        // field read null, so events that need a field drop out.
        val data = root.objOf("properties") ?: root.objOf("data") ?: JsonObject(emptyMap())
        val sessionId = data.textOf("sessionID")
        return when (type) {
            "server.connected" -> listOf(OpenCodeEvent.ServerConnected)
            "session.created" -> listOfNotNull(data.decode(V2SessionInfo.serializer(), "info")?.let { OpenCodeEvent.SessionCreated(it.toSession()) })
            "session.updated" -> listOfNotNull(data.decode(V2SessionInfo.serializer(), "info")?.let { OpenCodeEvent.SessionUpdated(it.toSession()) })
            "session.idle" -> listOfNotNull(sessionId?.let { OpenCodeEvent.SessionIdle(it) })
            "session.status" -> {
                // Accepts the status either as an object's type or as a plain string:
                // {"status":{"type":"busy"}} and {"status":"busy"} both give "busy".
                val status = data.objOf("status")?.textOf("type") ?: data.textOf("status")
                if (sessionId == null || status == null) emptyList() else listOf(OpenCodeEvent.SessionStatusChanged(sessionId, status))
            }
            "session.error" -> {
                val error = data.objOf("error")
                // The text comes from error.data.message, then error.message, then error.name. The
                // event is still sent when sessionId or error is missing.
                val message = error?.objOf("data")?.textOf("message") ?: error?.textOf("message") ?: error?.textOf("name")
                listOf(OpenCodeEvent.SessionError(sessionId, message, error?.textOf("name") == "MessageAbortedError"))
            }
            "message.updated" -> listOfNotNull(data.decode(OpenCodeMessageInfo.serializer(), "info")?.let { OpenCodeEvent.MessageUpdated(it) })
            "message.part.updated" -> listOfNotNull(data.decode(OpenCodePart.serializer(), "part")?.let { OpenCodeEvent.MessagePartUpdated(withSeed(it)) })
            "message.part.delta" -> {
                val messageId = data.textOf("messageID")
                val partId = data.textOf("partID")
                val field = data.textOf("field")
                val delta = data.textOf("delta")
                // A delta needs all five fields; if any one is missing the event is dropped rather
                // than applied in part.
                if (sessionId == null || messageId == null || partId == null || field == null || delta == null) emptyList()
                else listOf(OpenCodeEvent.MessagePartDelta(sessionId, messageId, partId, field, delta))
            }
            "permission.asked" -> listOfNotNull(
                runCatching { json.decodeFromJsonElement(PermissionRequest.serializer(), data) }.getOrNull()
                    ?: runCatching { json.decodeFromJsonElement(V2PermissionRequest.serializer(), data).toPermissionRequest() }.getOrNull(),
            ).map { OpenCodeEvent.PermissionAsked(it) }
            "permission.replied" -> {
                // V2 names the id requestID, while v1 names it permissionID.
                val requestId = data.textOf("requestID") ?: data.textOf("permissionID")
                if (sessionId == null || requestId == null) emptyList() else listOf(OpenCodeEvent.PermissionReplied(sessionId, requestId))
            }
            "question.asked" -> listOfNotNull(runCatching { json.decodeFromJsonElement(QuestionRequest.serializer(), data) }.getOrNull())
                .map { OpenCodeEvent.QuestionAsked(it) }
            "form.asked" -> listOfNotNull(runCatching { json.decodeFromJsonElement(V2Form.serializer(), data.objOf("form") ?: data) }.getOrNull())
                .map { form ->
                    formRegistry.remember(form)
                    // The form is remembered before the event is emitted, so a later answer can
                    // find it by id in the registry. No directory is known here, so null is
                    // passed.
                    OpenCodeEvent.QuestionAsked(form.toQuestionRequest(null))
                }
            else -> listOf(OpenCodeEvent.Unknown(type))
        }
    }

    /**
     * A missing key and a failed decode both give null, which listOfNotNull turns into no event.
     */
    private fun <T> JsonObject.decode(serializer: kotlinx.serialization.KSerializer<T>, key: String): T? =
        get(key)?.let { runCatching { json.decodeFromJsonElement(serializer, it) }.getOrNull() }

    private fun withSeed(part: OpenCodePart): OpenCodePart {
        // Parts without a call id, or whose call was never seeded, pass through unchanged.
        val seed = part.callId?.let { seededTools[it] } ?: return part
        // The part's own state wins. Without one, a seed that has input supplies a running state
        // holding that input, and a seed without input leaves state null.
        val state = part.state ?: seed.second?.let { mapOf("status" to JsonPrimitive("running"), "input" to it) }
        // The tool name likewise prefers the part's own value over the seed.
        return part.copy(tool = part.tool ?: seed.first, state = state)
    }
}
