/*
 * The on-device OpenCode runtime as the app's other runtimes are seen (AgentRuntime): every call
 * waits while LocalRuntimeService installs or starts the server, then goes to the client for its
 * 127.0.0.1 port and password (LocalRuntimeConnectionCoroutine keeps one client per port and
 * password).
 */
package app.runtime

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
import com.dalvaro.andcode.data.connection.ConnectionProfile
import com.dalvaro.andcode.runtime.local.LocalRuntimeManager
import app.runtime.model.RuntimeInstalling
import app.runtime.model.RuntimeRunning
import app.runtime.model.RuntimeStarting
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

/** The client built for one port and password. */
class RuntimeSession(val port: Int, val password: String?, val client: AgentRuntime)

class EventSource2(
    val manager: LocalRuntimeManager,
    val profileName: String,
    val clientFactory: (ConnectionProfile) -> AgentRuntime = { RemoteOpenCodeRuntime(it) },
) : AgentRuntime {
    val profileId = LocalRuntimeManager.PROFILE_ID
    val lock = Any()
    @Volatile var session: RuntimeSession? = null

    fun portProvider(): Int? = manager.port
    fun passwordProvider(): String? = manager.password

    /** Waits while the runtime installs or starts, then returns the session of its server's client. */
    suspend fun awaitConnection(): RuntimeSession {
        val status = manager.state.first { it.status !is RuntimeInstalling && it.status !is RuntimeStarting }.status
        check(status is RuntimeRunning) { "The local runtime is not running" }
        LocalRuntimeConnectionCoroutine(this).connect()
        return session!!
    }

    private suspend fun client(): AgentRuntime = awaitConnection().client

    override val id: String get() = profileId
    override val name: String get() = profileName
    override val kind = ProviderKind.OPEN_CODE
    override val mode = ProviderMode.LOCAL
    override val sourceKind = RuntimeKind.LOCAL
    override val enabled = true
    // the server reads its providers from the guest's config when it starts
    override val capabilities = ProviderCapabilities(local = true, supportsConfigApi = false)
    override val isRemote = false

    override fun events(): Flow<OpenCodeEvent> = flow { eventStreamCollector(this@EventSource2, this) }
    override suspend fun connect() {
        awaitConnection()
    }
    override suspend fun disconnect() {
        session = null
    }
    override suspend fun health(): OpenCodeHealth = client().health()
    override suspend fun sessions(directory: String?): List<OpenCodeSession> = client().sessions(directory)
    override suspend fun archivedSessions(directory: String?): List<OpenCodeSession> = client().archivedSessions(directory)
    override suspend fun session(id: String): OpenCodeSession = client().session(id)
    override suspend fun createSession(title: String?, directory: String?): OpenCodeSession = client().createSession(title, directory)
    override suspend fun updateSession(id: String, title: String): OpenCodeSession = client().updateSession(id, title)
    override suspend fun archiveSession(id: String): OpenCodeSession = client().archiveSession(id)
    override suspend fun unarchiveSession(id: String): OpenCodeSession = client().unarchiveSession(id)
    override suspend fun deleteSession(id: String): Boolean = client().deleteSession(id)
    override suspend fun forkSession(sessionId: String, messageId: String?): OpenCodeSession = client().forkSession(sessionId, messageId)
    override suspend fun abortSession(id: String): Boolean = client().abortSession(id)
    override suspend fun summarizeSession(sessionId: String, providerId: String, modelId: String): Boolean = client().summarizeSession(sessionId, providerId, modelId)
    override suspend fun messages(sessionId: String): List<OpenCodeMessage> = client().messages(sessionId)
    override suspend fun deleteMessage(sessionId: String, messageId: String) = client().deleteMessage(sessionId, messageId)
    override suspend fun prompt(sessionId: String, request: PromptRequest) = client().prompt(sessionId, request)
    override suspend fun runCommand(sessionId: String, arguments: List<String>, agent: String?) = client().runCommand(sessionId, arguments, agent)
    override suspend fun agents(): List<OpenCodeAgent> = client().agents()
    override suspend fun commands(): List<OpenCodeCommand> = client().commands()
    override suspend fun workspaces(): List<String> = client().workspaces()
    override suspend fun skills(): List<OpenCodeSkill> = client().skills()
    override suspend fun providers(): ProviderCatalog = client().providers()
    override suspend fun configProviders(): List<ConfiguredProvider> = client().configProviders()
    override suspend fun config(): JsonObject = client().config()
    override suspend fun updateConfig(config: JsonObject) = client().updateConfig(config)
    override suspend fun providerAuthMethods(): Map<String, List<ProviderAuthMethod>> = client().providerAuthMethods()
    override suspend fun setProviderApiKey(providerId: String, key: String, metadata: Map<String, String>): Boolean = client().setProviderApiKey(providerId, key, metadata)
    override suspend fun removeProviderAuth(providerId: String): Boolean = client().removeProviderAuth(providerId)
    override suspend fun pendingQuestions(sessionId: String?): List<QuestionRequest> = client().pendingQuestions(sessionId)
    override suspend fun answerQuestion(sessionId: String, questionId: String, answer: String, comment: String) = client().answerQuestion(sessionId, questionId, answer, comment)
    override suspend fun rejectQuestion(sessionId: String, requestId: String): Boolean = client().rejectQuestion(sessionId, requestId)
    override suspend fun respondToPermission(sessionId: String, permissionId: String, reply: PermissionChoice, remember: Boolean): Boolean = client().respondToPermission(sessionId, permissionId, reply, remember)
    override suspend fun mcpServers(): List<McpServer> = client().mcpServers()
    override suspend fun addMcpServer(config: JsonObject): McpServer = client().addMcpServer(config)
    override suspend fun connectMcpServer(name: String): Boolean = client().connectMcpServer(name)
    override suspend fun disconnectMcpServer(name: String): Boolean = client().disconnectMcpServer(name)
    override suspend fun removeMcpAuth(name: String): Boolean = client().removeMcpAuth(name)
    override suspend fun findFiles(query: String, directory: String?, includeDirectories: Boolean?, type: String?, limit: Int?): List<String> = client().findFiles(query, directory, includeDirectories, type, limit)
    override suspend fun searchText(pattern: String, directory: String?): List<JsonObject> = client().searchText(pattern, directory)
    override suspend fun listFiles(path: String, directory: String?): List<OpenCodeFileNode> = client().listFiles(path, directory)
    override suspend fun readFile(path: String, directory: String?): OpenCodeFileContent = client().readFile(path, directory)
    override suspend fun fileStatus(directory: String?): List<OpenCodeFileChange> = client().fileStatus(directory)
    override suspend fun sessionDiff(sessionId: String, directory: String?, messageId: String?): List<OpenCodeFileChange> = client().sessionDiff(sessionId, directory, messageId)
    override suspend fun vcsDiff(directory: String, format: String, context: Int?): List<OpenCodeFileChange> = client().vcsDiff(directory, format, context)
    override suspend fun vcsInfo(directory: String): OpenCodeVcsInfo = client().vcsInfo(directory)
    override suspend fun vcsStatus(directory: String): List<OpenCodeFileChange> = client().vcsStatus(directory)
}
