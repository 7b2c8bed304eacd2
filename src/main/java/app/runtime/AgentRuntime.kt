/*
 * The one backend interface that chat, sessions, sync and settings talk to: a remote OpenCode
 * server (RemoteOpenCodeRuntime), the on-device OpenCode runtime, and the CLI agents (Claude Code,
 * Codex, Antigravity). Callers name it AgentRuntime; typealiases also name it RuntimeConnection,
 * Assistant, AgentBackend and RemoteBackend.
 * Its members follow ClaudeCodeProvider, the fullest implementation, with the OpenCode API's types.
 */
package app.runtime

import androidx.annotation.StringRes
import com.dalvaro.andcode.R
import com.dalvaro.andcode.core.api.ProviderAuthMethod
import com.dalvaro.andcode.core.api.ConfiguredProvider
import com.dalvaro.andcode.core.api.McpServer
import com.dalvaro.andcode.core.api.OpenCodeAgent
import com.dalvaro.andcode.core.api.OpenCodeCommand
import com.dalvaro.andcode.core.api.OpenCodeEvent
import com.dalvaro.andcode.core.api.OpenCodeFileChange
import com.dalvaro.andcode.core.api.OpenCodeFileContent
import com.dalvaro.andcode.core.api.OpenCodeFileNode
import com.dalvaro.andcode.core.api.OpenCodeHealth
import com.dalvaro.andcode.core.api.OpenCodeMessage
import com.dalvaro.andcode.core.api.OpenCodeSession
import com.dalvaro.andcode.core.api.OpenCodeSkill
import com.dalvaro.andcode.core.api.OpenCodeVcsInfo
import com.dalvaro.andcode.core.api.PromptRequest
import com.dalvaro.andcode.core.api.ProviderCatalog
import com.dalvaro.andcode.core.api.QuestionRequest
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonObject

/** Which agent a runtime drives (BackendKind / ProviderType of some callers), with its name. */
enum class ProviderKind(@param:StringRes val labelRes: Int) {
    OPEN_CODE(R.string.chat_ui_agent_opencode),
    CLAUDE_CODE(R.string.chat_ui_agent_claude),
    CODEX(R.string.chat_ui_agent_codex),
    ANTIGRAVITY(R.string.chat_ui_agent_antigravity),
}

/** Whether the provider itself runs on the device or on a server. */
enum class ProviderMode { LOCAL, REMOTE }

/** Whether the runtime is reached on the device or over the network. */
enum class RuntimeKind { LOCAL, REMOTE }

/** A reply to a permission request. */
enum class PermissionChoice { ONCE, ALWAYS, REJECT }

/** What a runtime can do beyond the common calls; every flag defaults to the OpenCode server's. */
data class ProviderCapabilities(
    val local: Boolean = false,
    val sessions: Boolean = true,
    val streaming: Boolean = true,
    val partTools: Boolean = true,
    val defaultAgent: Boolean = true,
    val supportsWorkspaceBootstrap: Boolean = false,
    val supportsStudioBootstrap: Boolean = false,
    val supportsForking: Boolean = true,
    val supportsSessionDiff: Boolean = true,
    val supportsConfigApi: Boolean = true,
    val queuesPromptsWhileRunning: Boolean = false,
    val supportsAbort: Boolean = true,
)

interface AgentRuntime {
    val id: String
    val name: String

    /** The name settings show for it (targetLabel). */
    val label: String get() = name
    val kind: ProviderKind
    val mode: ProviderMode
    val sourceKind: RuntimeKind

    /** Where it runs, as StringActionHandler asks it. */
    fun kind(): RuntimeKind = sourceKind

    val enabled: Boolean
    val capabilities: ProviderCapabilities
    val isRemote: Boolean

    /** Live events of every session of this runtime. */
    fun events(): Flow<OpenCodeEvent>

    suspend fun connect()
    suspend fun disconnect()
    suspend fun health(): OpenCodeHealth

    /** health() as a Result, for callers that retry on failure. */
    suspend fun checkHealth(): Result<OpenCodeHealth> = runCatching { health() }

    suspend fun sessions(directory: String?): List<OpenCodeSession>
    suspend fun archivedSessions(directory: String?): List<OpenCodeSession>
    suspend fun session(id: String): OpenCodeSession
    suspend fun createSession(title: String?, directory: String?): OpenCodeSession
    suspend fun updateSession(id: String, title: String): OpenCodeSession
    suspend fun archiveSession(id: String): OpenCodeSession
    suspend fun unarchiveSession(id: String): OpenCodeSession
    suspend fun deleteSession(id: String): Boolean
    suspend fun forkSession(sessionId: String, messageId: String?): OpenCodeSession
    suspend fun abortSession(id: String): Boolean
    suspend fun summarizeSession(sessionId: String, providerId: String, modelId: String): Boolean

    suspend fun messages(sessionId: String): List<OpenCodeMessage>
    suspend fun deleteMessage(sessionId: String, messageId: String)
    suspend fun prompt(sessionId: String, request: PromptRequest)
    suspend fun runCommand(sessionId: String, arguments: List<String>, agent: String?)

    suspend fun agents(): List<OpenCodeAgent>
    suspend fun commands(): List<OpenCodeCommand>

    /** The folders of the runtime's projects (an OpenCode server's project worktrees); none by default. */
    suspend fun workspaces(): List<String> = emptyList()
    suspend fun skills(): List<OpenCodeSkill>
    suspend fun providers(): ProviderCatalog
    suspend fun configProviders(): List<ConfiguredProvider>
    suspend fun config(): JsonObject
    suspend fun updateConfig(config: JsonObject)
    suspend fun providerAuthMethods(): Map<String, List<ProviderAuthMethod>>
    suspend fun setProviderApiKey(providerId: String, key: String, metadata: Map<String, String>): Boolean
    suspend fun removeProviderAuth(providerId: String): Boolean

    suspend fun pendingQuestions(sessionId: String?): List<QuestionRequest>
    suspend fun answerQuestion(sessionId: String, questionId: String, answer: String, comment: String)
    suspend fun rejectQuestion(sessionId: String, requestId: String): Boolean
    suspend fun respondToPermission(sessionId: String, permissionId: String, reply: PermissionChoice, remember: Boolean): Boolean

    suspend fun mcpServers(): List<McpServer>
    suspend fun addMcpServer(config: JsonObject): McpServer
    suspend fun connectMcpServer(name: String): Boolean
    suspend fun disconnectMcpServer(name: String): Boolean
    suspend fun removeMcpAuth(name: String): Boolean

    suspend fun findFiles(query: String, directory: String?, includeDirectories: Boolean?, type: String?, limit: Int?): List<String>
    suspend fun searchText(pattern: String, directory: String?): List<JsonObject>
    suspend fun listFiles(path: String, directory: String?): List<OpenCodeFileNode>
    suspend fun readFile(path: String, directory: String?): OpenCodeFileContent
    suspend fun fileStatus(directory: String?): List<OpenCodeFileChange>
    suspend fun sessionDiff(sessionId: String, directory: String?, messageId: String?): List<OpenCodeFileChange>
    suspend fun vcsDiff(directory: String, format: String, context: Int?): List<OpenCodeFileChange>
    suspend fun vcsInfo(directory: String): OpenCodeVcsInfo
    suspend fun vcsStatus(directory: String): List<OpenCodeFileChange>
}
