/*
 * Acts as a one-argument function: given a line of a JSON event stream, it parses the line into
 * an EventResult against a MessageBuilder and applies that result to a CommandRunner. The
 * result's messages, parts and events go to the runner, and on a terminal line it sets the
 * caller's refs. (The list role that shared this class, kind 1, is ChatListRows.) The builder
 * carries state from line to line: the streamed text buffer, tool parts
 * keyed by step index, pending subagent parts and the conversation id. Lines must therefore be fed
 * in stream order through the same instance.
 */
package app.runtime

import app.settings2.CollectionsOps
import com.dalvaro.andcode.core.api.OpenCodeEvent
import com.dalvaro.andcode.core.api.OpenCodeMessage
import com.dalvaro.andcode.core.api.OpenCodeMessageInfo
import com.dalvaro.andcode.core.api.OpenCodePart
import com.dalvaro.andcode.core.api.OpenCodeTime
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Turns each line of a JSON event stream (`init`, `step_update`, `result`) into message parts,
 * messages and session events.
 *
 * A `step_update` carries an `agent_response` text delta, a `tool` step or a `subagent` step;
 * tool and subagent steps become `tool` parts whose state is updated in place.
 */
class ChatEventHandler private constructor(
    private val kind: Int,
    private val state: Any,
    private val sink: Any?,
    private val completed: Any?,
    private val conversationRef: Any?,
    private val titleRef: Any?,
    private val sessionKey: String,
    private val messageBuffer: Any?,
    private val agentName: Any?,
) : (String) -> Unit {

    /**
     * Stream role, kind 0. The builder goes into state and the CommandRunner into sink. On a
     * terminal line, completed receives true, conversationRef the error text and titleRef the
     * response text. The ref passed as modelName receives the conversation id whenever a result
     * carries one.
     */
    constructor(
        builder: MessageBuilder,
        sink: CommandRunner,
        completed: Ref.BooleanRef,
        conversationRef: Ref.ObjectRef<String?>,
        titleRef: Ref.ObjectRef<String?>,
        modelName: Ref.ObjectRef<String?>,
        sessionKey: String,
        agentName: String,
    ) : this(
        kind = 0,
        state = builder, sink = sink,
        completed = completed, conversationRef = conversationRef, titleRef = titleRef,
        sessionKey = sessionKey,
        messageBuffer = modelName,
        agentName = agentName,
    )

    override fun invoke(p1: String) = handle(p1)

    private fun handle(line: String): Unit {
        // Blank lines are dropped before any parsing or builder change.
        if (line.isBlank()) return
        val builder = state as MessageBuilder
        // Invalid JSON, or a root that is not an object, is caught here and becomes null, which
        // then maps to a default EventResult without touching the builder.
        val event: JsonObject? = runCatching { builder.json.parseToJsonElement(line).jsonObject }.getOrNull()
        val result: EventResult = if (event == null) EventResult() else parse(builder, event)
        val conversationId = result.conversationId
        // parse sets conversationId from the builder on every path, so once the builder holds an
        // id this ref is rewritten on each parsed line.
        if (conversationId != null) (messageBuffer as Ref.ObjectRef<String?>).element = conversationId
        val messages = result.messages
        val runner = sink as CommandRunner
        val agent = agentName as String
        // Messages are recorded first, then parts and events, and completion is flagged last, so
        // by the time completed is true this line's output is already with the runner.
        for (message in messages) CommandRunner.recordMessage(runner, sessionKey, message, agent)
        val done = result.done
        // A terminal line that produced no message, such as a failed status or a result event
        // without an object payload, still asks the builder for a message; nothing is recorded if
        // build returns null.
        if (done && messages.isEmpty()) {
            val message = builder.build()
            if (message != null) CommandRunner.recordMessage(runner, sessionKey, message, agent)
        }
        // Only the subagent branch fills parts, so tool parts reach the runner only through their
        // MessagePartUpdated events and the final message.
        for (part in result.parts) runner.updatePart(part)
        val events = runner.events
        // handle does not suspend, so events go out through tryEmit in the order parse listed
        // them; its return value is not checked.
        for (ev in result.events) events.tryEmit(ev)
        // All three refs are written on every terminal line with whatever the result holds: a
        // failure carries error, a success carries responseText.
        if (done) {
            (completed as Ref.BooleanRef).element = true
            val error = result.error
            (conversationRef as Ref.ObjectRef<String?>).element = error
            val responseText = result.responseText
            (titleRef as Ref.ObjectRef<String?>).element = responseText
        }
    }

    /**
     * Maps one event object to an EventResult. Its only side effects are on the builder: it may
     * adopt a new conversation id, append text, and store tool or subagent parts. Every return
     * carries the builder's current conversation id.
     */
    private fun parse(builder: MessageBuilder, event: JsonObject): EventResult {
        val textBuffer = builder.textBuffer
        val toolParts = builder.otherParts
        // Only a non-blank conversation id replaces the current one.
        ConfigJson.getString(event, "conversation_id")?.takeIf { it.isNotBlank() }?.let { builder.modelName = it }

        // Three cases fall through to the final return: an init without a model, a step_update
        // without an object payload or with an unknown step_type, and any other event name. A
        // result event without an object payload still ends the turn, with done set and no
        // message.
        when (ConfigJson.getString(event, "event")) {
            "init" -> (event["init"] as? JsonObject)?.let { ConfigJson.getString(it, "model") }?.let { model -> return EventResult(conversationId = builder.modelName, model = model) }
            "result" -> (event["result"] as? JsonObject)?.let { response ->
                val status = ConfigJson.getString(response, "status")
                // A missing status counts as success. Any value other than SUCCESS ends the turn
                // with SessionError followed by SessionIdle.
                if (status != null && status != "SUCCESS") {
                    // The error text falls back from error, to a non-blank response, to the status
                    // itself. For example, status FAILED with no error and an empty response gives
                    // FAILED.
                    val error = ConfigJson.getString(response, "error") ?: ConfigJson.getString(response, "response")?.takeIf { it.isNotBlank() } ?: status
                    return EventResult(
                        events = listOf<OpenCodeEvent>(OpenCodeEvent.SessionError(builder.sessionId, error), OpenCodeEvent.SessionIdle(builder.sessionId)),
                        conversationId = builder.modelName,
                        done = true, error = error
                    )
                }
                val messageId = builder.getOrCreateMessageId()
                // An empty response defers to the text accumulated from agent_response deltas. For
                // example, deltas He and llo with response "" give Hello. Whitespace-only response
                // text is kept as is.
                val text = ConfigJson.getString(response, "response")?.takeIf { it.length > 0 } ?: textBuffer.toString()
                // The id $messageId-text is the partId the deltas used, so the final text part and
                // the earlier deltas share one id.
                val textPart = OpenCodePart(id = "$messageId-text", sessionId = builder.sessionId, messageId = messageId, type = "text", text = text)
                val now = System.currentTimeMillis()
                // The parts are ordered as the text part, then tool parts in the map's iteration
                // order, then whatever collectPendingParts returns. All three timestamps are the
                // same instant.
                val message = OpenCodeMessage(
                    info = OpenCodeMessageInfo(id = messageId, sessionId = builder.sessionId, role = "assistant", time = OpenCodeTime(now, now, now), providerId = "antigravity"),
                    parts = listOf(textPart) + toolParts.values + builder.collectPendingParts(),
                )
                return EventResult(
                    events = listOf<OpenCodeEvent>(OpenCodeEvent.MessagePartUpdated(textPart), OpenCodeEvent.SessionIdle(builder.sessionId)),
                    messages = listOf(message),
                    conversationId = builder.modelName,
                    done = true,
                    responseText = text,
                )
            } ?: return EventResult(conversationId = builder.modelName, done = true)
            "step_update" -> (event["step_update"] as? JsonObject)?.let { step ->
                when (ConfigJson.getString(step, "step_type")) {
                    "agent_response" -> {
                        // A missing text_delta counts as empty. An empty delta returns before any
                        // message id is created or the buffer is touched.
                        val delta = ConfigJson.getString(step, "text_delta").orEmpty()
                        if (delta.isEmpty()) return EventResult(conversationId = builder.modelName)
                        val messageId = builder.getOrCreateMessageId()
                        // The delta is appended to the buffer, which the result step falls back
                        // on. It is also sent as a MessagePartDelta on the text field of part
                        // $messageId-text.
                        textBuffer.append(delta)
                        return EventResult(events = listOf(OpenCodeEvent.MessagePartDelta(sessionId = builder.sessionId, messageId = messageId, partId = "$messageId-text", field = "text", delta = delta)), conversationId = builder.modelName)
                    }
                    "tool" -> {
                        val toolInfo = step["tool_info"] as? JsonObject
                        // The name is looked up as tool_info.name, then the step's tool_name, then
                        // the literal tool.
                        val toolName = toolInfo?.let { ConfigJson.getString(it, "name") } ?: ConfigJson.getString(step, "tool_name") ?: "tool"
                        // Without a step index, the part takes the map's current size as its slot;
                        // with entries 0 and 1 it becomes 2. A repeated index overwrites its
                        // entry, so each update of a step replaces that part.
                        val index = CollectionsOps.stepIndex(step) ?: toolParts.size
                        val messageId = builder.getOrCreateMessageId()
                        // For example, message m1 and index 2 give m1-tool-2, which also serves as
                        // the callId.
                        val partId = "$messageId-tool-$index"
                        val done = ConfigJson.getString(step, "state") == "DONE"
                        // The error text is the primitive's content, else an object's message
                        // field, else the element's JSON text.
                        val error = toolInfo?.get("error")?.let { it as? JsonPrimitive }?.contentOrNull
                            ?: toolInfo?.get("error")?.let { it as? JsonObject }?.let { ConfigJson.getString(it, "message") }
                            ?: toolInfo?.get("error")?.takeIf { it !is JsonNull }?.toString()

                        val state = buildMap<String, JsonElement> {
                            // Only state DONE finishes a tool. Before that it stays running; once
                            // done, it becomes error if any error text was found and completed
                            // otherwise.
                            put("status", JsonPrimitive(if (!done) "running" else if (error != null) "error" else "completed"))
                            // input is the raw parameters element, or an empty object when absent.
                            // output is added only when stringOrNull finds one.
                            put("input", toolInfo?.get("parameters") ?: JsonObject(emptyMap()))
                            toolInfo?.let { ConfigJson.getString(it, "output") }?.let { put("output", JsonPrimitive(it)) }
                            error?.let { put("error", JsonPrimitive(it)) }
                        }

                        val part = OpenCodePart(
                            id = partId,
                            sessionId = builder.sessionId,
                            messageId = messageId,
                            type = "tool",
                            tool = toolName,
                            callId = partId,
                            state = state,
                        )
                        // Keyed by step index, so the final message carries the latest state of
                        // every tool step.
                        toolParts[index] = part
                        return EventResult(events = listOf(OpenCodeEvent.MessagePartUpdated(part)), conversationId = builder.modelName)
                    }
                    "subagent" -> {
                        val subagentInfo = step["subagent_info"] as? JsonObject
                        // Without a non-empty subagents array in an object subagent_info, the step
                        // yields no events or parts.
                        val subagents = (subagentInfo?.get("subagents") as? JsonArray)
                            ?.takeIf { it.isNotEmpty() }
                            ?: return EventResult(conversationId = builder.modelName)
                        // The fallback index is the count of pending parts, which counts every
                        // subagent part stored so far rather than steps.
                        val stepIndex = CollectionsOps.stepIndex(step) ?: builder.pendingParts.size
                        val messageId = builder.getOrCreateMessageId()
                        // mapIndexedNotNull keeps each element's original position as agentIndex,
                        // so a skipped non-object element still uses up its index.
                        val parts = subagents.mapIndexedNotNull { agentIndex, element ->
                            val obj = element as? JsonObject ?: return@mapIndexedNotNull null
                            // For example, m1-subagent-3-0 is the first subagent of step 3; a
                            // later update at the same step and position reuses this id.
                            val partId = "$messageId-subagent-$stepIndex-$agentIndex"
                            val existingState = builder.pendingParts[partId]?.state.orEmpty()
                            // The agent id and log uri come from this update, or else from the
                            // state already stored for this part, so an update that omits them
                            // keeps the earlier values.
                            val agentId = ConfigJson.getString(obj, "conversation_id")
                                ?: (existingState["subagent_agent_id"] as? JsonPrimitive)?.contentOrNull
                            val logUri = ConfigJson.getString(obj, "log_uri")
                                ?: (existingState["subagent_log_uri"] as? JsonPrimitive)?.contentOrNull
                            // Maps type_name, role and initial_prompt to subagent_type,
                            // description and prompt, leaving out absent fields.
                            val input = buildMap<String, JsonElement> {
                                ConfigJson.getString(obj, "type_name")?.let { put("subagent_type", JsonPrimitive(it)) }
                                ConfigJson.getString(obj, "role")?.let { put("description", JsonPrimitive(it)) }
                                ConfigJson.getString(obj, "initial_prompt")?.let { put("prompt", JsonPrimitive(it)) }
                            }
                            val state = buildMap<String, JsonElement> {
                                // This branch always sets status to running.
                                put("status", JsonPrimitive("running"))
                                put("input", JsonObject(input))
                                ConfigJson.getString(obj, "type_name")?.let { put("subagent_type", JsonPrimitive(it)) }
                                agentId?.let { put("subagent_agent_id", JsonPrimitive(it)) }
                                logUri?.let { put("subagent_log_uri", JsonPrimitive(it)) }
                            }
                            val part = OpenCodePart(
                                id = partId,
                                sessionId = builder.sessionId,
                                messageId = messageId,
                                type = "tool",
                                tool = "invoke_subagent",
                                callId = partId,
                                state = state,
                            )
                            // Stored in pendingParts, where later updates of the same id read its
                            // state.
                            builder.pendingParts[partId] = part
                            part
                        }
                        // Unlike tool steps, these parts are also returned in parts, so handle
                        // passes each one to runner.updatePart as well as emitting
                        // MessagePartUpdated.
                        return EventResult(
                            events = parts.map { OpenCodeEvent.MessagePartUpdated(it) },
                            conversationId = builder.modelName,
                            parts = parts,
                        )
                    }
                }
            }
        }
        // Whatever did not return above gets no events, is not done, and carries only the
        // conversation id.
        return EventResult(conversationId = builder.modelName)
    }
}
