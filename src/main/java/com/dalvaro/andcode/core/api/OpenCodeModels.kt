/*
 * The app's OpenCode models. They mirror the OpenCode server's v1 JSON (ids end in "ID" on the
 * wire), so the v1 client decodes them directly; the v2 client maps its own wire types onto them.
 */
package com.dalvaro.andcode.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

@Serializable
data class OpenCodeTime(
    val created: Long = 0,
    val updated: Long? = null,
    val completed: Long? = null,
    val archived: Long? = null,
)

@Serializable
data class OpenCodeSession(
    val id: String,
    val directory: String? = null,
    val title: String = "",
    val time: OpenCodeTime = OpenCodeTime(),
    @SerialName("parentID") val parentId: String? = null,
    @SerialName("projectID") val projectId: String? = null,
)

@Serializable
data class OpenCodeModelReference(
    @SerialName("providerID") val providerId: String = "",
    @SerialName("modelID") val modelId: String = "",
)

@Serializable
data class OpenCodeTokenCache(val read: Long = 0, val write: Long = 0)

@Serializable
data class OpenCodeTokens(
    val input: Long = 0,
    val output: Long = 0,
    val reasoning: Long = 0,
    val cache: OpenCodeTokenCache? = null,
)

@Serializable
data class OpenCodeMessageError(val name: String? = null, val data: JsonElement? = null) {
    val isAbort: Boolean get() = name == "MessageAbortedError"
    val message: String?
        get() = ((data as? kotlinx.serialization.json.JsonObject)?.get("message") as? JsonPrimitive)?.content ?: name
}

@Serializable
data class OpenCodeMessageInfo(
    val id: String,
    @SerialName("sessionID") val sessionId: String = "",
    val role: String = "",
    val time: OpenCodeTime = OpenCodeTime(),
    @SerialName("providerID") val providerId: String? = null,
    @SerialName("modelID") val modelId: String? = null,
    val model: OpenCodeModelReference? = null,
    val tokens: OpenCodeTokens? = null,
    val cost: Double? = null,
    val error: OpenCodeMessageError? = null,
) {
    /** The model that answered: the user message's model, else the assistant's provider and model ids. */
    val effectiveModel: OpenCodeModelReference?
        get() = model ?: providerId?.let { OpenCodeModelReference(it, modelId.orEmpty()) }
}

@Serializable
data class OpenCodePart(
    val id: String? = null,
    @SerialName("sessionID") val sessionId: String = "",
    @SerialName("messageID") val messageId: String? = null,
    val type: String = "",
    val text: String? = null,
    val tool: String? = null,
    @SerialName("callID") val callId: String? = null,
    val state: Map<String, JsonElement>? = null,
    val filename: String? = null,
    val mime: String? = null,
    val url: String? = null,
)

@Serializable
data class OpenCodeMessage(val info: OpenCodeMessageInfo, val parts: List<OpenCodePart> = emptyList()) {
    /** The text parts joined. */
    val text: String get() = parts.filter { it.type == "text" }.joinToString("") { it.text.orEmpty() }
}

@Serializable
data class OpenCodeHealth(val healthy: Boolean, val version: String = "")

@Serializable
data class OpenCodeProject(val id: String, val worktree: String = "", val name: String? = null)

@Serializable
data class OpenCodePathInfo(
    val home: String = "",
    val state: String = "",
    val config: String = "",
    val worktree: String = "",
    val directory: String = "",
)

@Serializable
data class OpenCodeFileNode(
    val name: String,
    val path: String,
    val absolute: String = "",
    val type: String = "file",
    val ignored: Boolean = false,
)

@Serializable
data class OpenCodeFileChange(
    val path: String? = null,
    val displayPath: String = path.orEmpty(),
    val patch: String? = null,
    val additions: Int = 0,
    val deletions: Int = 0,
    val added: Int = additions,
    val total: Int = additions + deletions,
    val status: String = "modified",
)

@Serializable
data class OpenCodeFileContent(
    val type: String,
    val content: String,
    val encoding: String? = null,
    val mimeType: String? = null,
)

@Serializable
data class OpenCodeAgent(
    val name: String,
    val description: String? = null,
    val mode: String? = null,
    val native: Boolean = false,
    val hidden: Boolean = false,
)

/** The agents a user can pick for a session: primary ones that are not hidden. */
fun selectablePrimaryAgents(agents: List<OpenCodeAgent>): List<OpenCodeAgent> =
    agents.filter { it.mode != "subagent" && !it.hidden }

@Serializable
data class OpenCodeCommand(val name: String, val description: String? = null)

@Serializable
data class OpenCodeSkill(val name: String, val description: String? = null, val location: String? = null)

@Serializable
class OpenCodeConfig

@Serializable
data class OpenCodeVcsInfo(val branch: String? = null, val defaultBranch: String? = null)

@Serializable
data class McpAuthStart(val authorizationUrl: String)

@Serializable
data class McpAuthStatus(val status: String)

data class McpAuthRemoval(val removed: Boolean)

@Serializable
data class McpServer(
    val name: String,
    val status: String? = null,
    val type: String? = null,
    val command: String? = null,
    val url: String? = null,
    val error: String? = null,
    val tools: List<String> = emptyList(),
)

@Serializable
data class OpenCodeModel(
    val id: String,
    @SerialName("providerID") val providerID: String = "",
    val name: String = id,
    val options: Map<String, JsonElement> = emptyMap(),
    val limit: OpenCodeModelLimit? = null,
)

/** A model's token limits; 0 when the server does not say. */
@Serializable
data class OpenCodeModelLimit(val context: Long = 0, val output: Long = 0)

@Serializable
data class OpenCodeProvider(val id: String, val name: String = id, val models: Map<String, OpenCodeModel> = emptyMap())

@Serializable
data class ProviderCatalog(
    val all: List<OpenCodeProvider> = emptyList(),
    val default: Map<String, String> = emptyMap(),
    val connected: List<String> = emptyList(),
)

@Serializable
data class ConfiguredProvider(val id: String, val name: String, val defaultModelId: String?, val connected: Boolean)

@Serializable
data class ProviderAuthAuthorization(val url: String, val method: String, val instructions: String = "")

@Serializable
data class ProviderAuthMethod(val type: String, val label: String)

@Serializable
data class PromptAttachment(
    val filename: String,
    val mime: String,
    val url: String,
    /** Set for a file that lies in the workspace; the prompt then names its path instead of sending it. */
    val workspacePath: String? = null,
)

data class PromptRequest(
    val text: String,
    val providerId: String? = null,
    val modelId: String? = null,
    val agent: String? = null,
    val attachments: List<PromptAttachment> = emptyList(),
    val variant: String? = null,
    val noReply: Boolean = false,
    val serviceTier: String? = null,
)

@Serializable
data class PermissionRequest(
    val id: String,
    @SerialName("sessionID") val sessionId: String,
    val permission: String = "",
    val patterns: List<String> = emptyList(),
    val always: List<String> = emptyList(),
) {
    val canAlwaysAllow: Boolean get() = always.isNotEmpty()
}

@Serializable
data class QuestionOption(val label: String, val description: String? = null)

@Serializable
data class QuestionPrompt(
    val question: String,
    val header: String? = null,
    val options: List<QuestionOption> = emptyList(),
    val multiple: Boolean = false,
    val placeholder: String? = null,
)

@Serializable
data class QuestionRequest(
    val id: String,
    @SerialName("sessionID") val sessionId: String,
    val questions: List<QuestionPrompt> = emptyList(),
)

data class RunRetry(val attempt: Int, val message: String)
