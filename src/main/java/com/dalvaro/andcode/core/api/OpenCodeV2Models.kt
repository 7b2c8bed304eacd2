/*
 * Wire types of the OpenCode V2 API ("api/" paths, replies wrapped in a "data" envelope) and their
 * mapping onto the app's models.
 */
package com.dalvaro.andcode.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

@Serializable
data class V2Time(val created: Long = 0, val updated: Long? = null, val archived: Long? = null)

@Serializable
data class V2Location(val directory: String? = null)

/**
 * The session's directory comes from location when that is present, else from the flat directory
 * field. metadata is read only for the archive stamp in toSession.
 */
@Serializable
data class V2SessionInfo(
    val id: String,
    val title: String = "",
    val time: V2Time = V2Time(),
    val location: V2Location? = null,
    val directory: String? = null,
    val parentID: String? = null,
    val projectID: String? = null,
    val metadata: Map<String, JsonElement>? = null,
) {
    /** The archive marker this client stamps in the metadata counts as the archive time. */
    fun toSession(): OpenCodeSession = OpenCodeSession(
        id = id,
        directory = location?.directory ?: directory,
        title = title,
        time = OpenCodeTime(
            created = time.created,
            updated = time.updated,
            archived = (metadata?.get(OpenCodeV2ApiClient.ARCHIVED_AT) as? JsonPrimitive)?.longOrNull ?: time.archived,
        ),
        parentId = parentID,
        projectId = projectID,
    )
}

@Serializable
data class V2WorkspaceDto(
    val id: String,
    val title: String = "",
    val directory: String? = null,
    val time: V2Time = V2Time(),
) {
    /**
     * A workspace without a directory uses serverId in its place, and its session never carries a
     * parentId or an archive time. For example, directory null with serverId "s1" gives a session
     * whose directory is "s1".
     */
    fun toSession(projectId: String?, serverId: String): OpenCodeSession =
        OpenCodeSession(id, directory ?: serverId, title, OpenCodeTime(time.created, time.updated), projectId = projectId)
}

@Serializable
data class V2Agent(val id: String, val description: String? = null, val mode: String? = null, val hidden: Boolean? = null)

@Serializable
data class V2Command(val name: String, val description: String? = null)

/**
 * The wire field "name" is read into id.
 */
@Serializable
data class V2Skill(@SerialName("name") val id: String, val description: String? = null)

/**
 * toQuestionRequest carries only label and description into QuestionOption; value is not passed
 * on.
 */
@Serializable
data class V2FormOption(val label: String, val value: String? = null, val description: String? = null)

/**
 * type defaults to "text", which representable accepts alongside "select".
 */
@Serializable
data class V2FormField(
    val key: String,
    val type: String = "text",
    val label: String? = null,
    val options: List<V2FormOption> = emptyList(),
    val multiple: Boolean = false,
)

@Serializable
data class V2Form(
    val id: String,
    @SerialName("sessionID") val sessionId: String,
    val fields: List<V2FormField> = emptyList(),
) {
    /**
     * Each field becomes one prompt whose question is the field's label or, without one, its key:
     * a field with key "token" and no label asks "token".
     */
    fun toQuestionRequest(directory: String?): QuestionRequest = QuestionRequest(
        id = id,
        sessionId = sessionId,
        questions = fields.map { field ->
            QuestionPrompt(
                question = field.label ?: field.key,
                options = field.options.map { QuestionOption(it.label, it.description) },
                multiple = field.multiple,
            )
        },
    )
}

/**
 * The translator tries the v1 PermissionRequest shape first and falls back to this one.
 */
@Serializable
data class V2PermissionRequest(
    val id: String,
    val sessionID: String,
    val action: String = "",
    val resources: List<String> = emptyList(),
    val save: List<String> = emptyList(),
) {
    fun toPermissionRequest(): PermissionRequest = PermissionRequest(id, sessionID, action, resources, save)
}

/**
 * An oauth method needs an id to count as supported. form lists the fields that answerFor fills.
 */
@Serializable
data class V2IntegrationMethod(
    val id: String? = null,
    val type: String,
    val label: String? = null,
    val form: List<V2FormField>? = null,
)

/**
 * name defaults to id, and connections is kept as raw JSON.
 */
@Serializable
data class V2Integration(
    val id: String,
    val name: String = id,
    val methods: List<V2IntegrationMethod> = emptyList(),
    val connections: List<JsonElement> = emptyList(),
)

/**
 * mode defaults to "auto" and instructions to empty when the server leaves them out.
 */
@Serializable
data class V2OAuthAttempt(val attemptID: String, val url: String, val mode: String = "auto", val instructions: String = "")

@Serializable
data class V2Credential(val id: String, val integrationID: String)

@Serializable
data class V2Provider(val id: String, val name: String = id, val activation: String? = null)

@Serializable
data class V2Model(val id: String, val providerID: String, val name: String? = null, val enabled: Boolean? = null) {
    /**
     * enabled is dropped, and a model without a name shows its id.
     */
    fun toOpenCodeModel(): OpenCodeModel = OpenCodeModel(id = id, providerID = providerID, name = name ?: id)
}

@Serializable
data class V2LocationProject(val id: String, val canonical: String? = null)

@Serializable
data class V2LocationInfo(val directory: String, val project: V2LocationProject? = null)

@Serializable
data class V2Project(val id: String, val canonical: String? = null, val name: String? = null)

@Serializable
data class V2FsEntry(val path: String, val type: String)

/**
 * status defaults to "modified", the same default that OpenCodeFileChange uses.
 */
@Serializable
data class V2FileChange(
    val path: String,
    val status: String = "modified",
    val additions: Int = 0,
    val deletions: Int = 0,
    val patch: String? = null,
) {
    /**
     * Leaves displayPath, added and total to OpenCodeFileChange's defaults: additions 4 and
     * deletions 1 give added 4 and total 5, and displayPath equals path.
     */
    fun toFileChange(): OpenCodeFileChange =
        OpenCodeFileChange(path = path, patch = patch, additions = additions, deletions = deletions, status = status)
}

@Serializable
data class V2VcsBranch(val current: String? = null, val defaultBranch: String? = null)

@Serializable
data class V2VcsInfo(val branch: V2VcsBranch? = null)

@Serializable
data class V2VcsBase(val name: String)

/**
 * status is left as raw JSON, so whatever shape it has survives decoding.
 */
@Serializable
data class V2McpServer(val name: String, val status: JsonElement? = null)

@Serializable
data class Prompt(val id: String, val text: String? = null)

/** Key and OAuth methods can be answered through this client; other kinds (env, command) cannot. */
fun V2IntegrationMethod.isSupportedAuthMethod(): Boolean = type == "key" || (type == "oauth" && id != null)

/** A method's form can be shown when every field is text or a choice. */
fun V2IntegrationMethod.representable(json: kotlinx.serialization.json.Json): Boolean =
    form.orEmpty().all { it.type == "text" || it.type == "select" }

/**
 * "key" becomes type "api" with the label "API key". Every other type keeps its own name and,
 * without a label, is called "OAuth".
 */
fun V2IntegrationMethod.toAuthMethod(json: kotlinx.serialization.json.Json): ProviderAuthMethod =
    ProviderAuthMethod(type = if (type == "key") "api" else type, label = label ?: if (type == "key") "API key" else "OAuth")

/** The answers for a method's form, keyed by field; null when there is no form or no answer. */
fun answerFor(form: List<V2FormField>?, answers: Map<String, String>?): JsonElement? {
    // No form or no answers means no body: the result is null rather than an empty object.
    if (form.isNullOrEmpty() || answers.isNullOrEmpty()) return null
    // Fields without an answer are skipped, and each answer goes in as a one-element list. A
    // multiple field answered "a" yields ["a"], and any other field yields "a".
    val values = form.mapNotNull { field -> answers[field.key]?.let { field.key to answerValue(field, listOf(it)) } }
    // If no field was answered the result is null, not {}.
    return if (values.isEmpty()) null else JsonObject(values.toMap())
}

/** A multiple-choice field takes a list; any other field takes the first value. */
fun answerValue(field: V2FormField, values: List<String>): JsonElement =
    if (field.multiple) JsonArray(values.map(::JsonPrimitive)) else JsonPrimitive(values.first())

/** Turns one V2 message (user or assistant with its content) into the app's message. */
fun JsonObject.toMessages(sessionId: String, json: kotlinx.serialization.json.Json): List<OpenCodeMessage> {
    // An element without an id or a role is dropped, which is why the return type is a list.
    val id = textOf("id") ?: return emptyList()
    // The V2 "type" field is preferred over "role".
    val role = textOf("type") ?: textOf("role") ?: return emptyList()
    val time = objOf("time")
    // A missing or non-numeric created stamp becomes 0.
    val created = (time?.get("created") as? JsonPrimitive)?.longOrNull ?: 0L
    val parts = buildList {
        // A top-level text becomes a part with id "<message id>-text", placed before any content
        // parts.
        textOf("text")?.let { add(OpenCodePart(id = "$id-text", sessionId = sessionId, messageId = id, type = "text", text = it)) }
        arrOf("content")?.forEachIndexed { index, raw ->
            val item = raw as? JsonObject ?: return@forEachIndexed
            // A content item without an id gets one from the message id and its index: message
            // "m1", item 2 gives "m1-2".
            val partId = item.textOf("id") ?: "$id-$index"
            // Only text, reasoning and tool items become parts; other types and non-object items
            // are skipped. Tool items reuse the part id as callId and keep state as the raw
            // object.
            when (item.textOf("type")) {
                "text", "reasoning" -> add(OpenCodePart(id = partId, sessionId = sessionId, messageId = id, type = item.textOf("type")!!, text = item.textOf("text")))
                "tool" -> add(
                    OpenCodePart(
                        id = partId, sessionId = sessionId, messageId = id, type = "tool",
                        tool = item.textOf("name"), callId = partId, state = item.objOf("state"),
                    ),
                )
            }
        }
    }
    // The list always holds exactly one message, and its info carries no model, tokens, cost or
    // error.
    return listOf(OpenCodeMessage(OpenCodeMessageInfo(id = id, sessionId = sessionId, role = role, time = OpenCodeTime(created)), parts))
}
