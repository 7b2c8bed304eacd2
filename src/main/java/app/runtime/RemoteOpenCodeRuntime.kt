/*
 * The AgentRuntime of an OpenCode server reached over HTTP: every call goes to the core.api client
 * built for the connection profile. It is the runtime of each saved connection and the
 * clientFactory result of the local runtime (the on-device server on 127.0.0.1).
 */
package app.runtime

import com.dalvaro.andcode.core.api.OpenCodeApi
import com.dalvaro.andcode.core.api.ProtocolDetectingOpenCodeApi
import com.dalvaro.andcode.core.api.PromptRequest
import com.dalvaro.andcode.data.connection.ConnectionProfile
import kotlinx.serialization.json.JsonObject

/**
 * Serves an OpenCode server as an AgentRuntime by handing each call to the api client, which
 * defaults to a ProtocolDetectingOpenCodeApi built from the same profile and can be swapped
 * through the constructor. Its identity comes from the profile, and its kind, mode and flags are
 * fixed. Most methods forward their arguments unchanged. A few adapt them first: command arguments
 * are split into a name and text, a session id is turned into its folder before questions are
 * listed, an answer is wrapped in nested lists, a permission choice is sent as its lower-case
 * name, and a missing folder becomes an empty string for some file calls. No connection state is
 * kept, so connect and disconnect do nothing and calls need no set order.
 */
class RemoteOpenCodeRuntime(
    val profile: ConnectionProfile,
    private val api: OpenCodeApi = ProtocolDetectingOpenCodeApi(profile),
) : AgentRuntime {
    /**
     * Read from the profile on every access, so id and name always match the profile this runtime
     * was built with.
     */
    override val id: String get() = profile.id
    override val name: String get() = profile.name
    override val kind = ProviderKind.OPEN_CODE
    override val mode = ProviderMode.REMOTE
    override val sourceKind = RuntimeKind.REMOTE
    override val enabled = true
    override val capabilities = ProviderCapabilities()
    override val isRemote = true

    /** The server's base URL, as the chat screen shows it. */
    fun baseUrl(): String = profile.baseUrl

    /**
     * The event stream is the api client's own; this class adds no filtering or buffering.
     */
    override fun events() = api.events()
    /**
     * Nothing to open: each call goes through the api when it is made.
     */
    override suspend fun connect() = Unit
    override suspend fun disconnect() = Unit
    override suspend fun health() = api.health()

    override suspend fun sessions(directory: String?) = api.sessions(directory)
    override suspend fun archivedSessions(directory: String?) = api.archivedSessions(directory)
    override suspend fun session(id: String) = api.session(id)
    override suspend fun createSession(title: String?, directory: String?) = api.createSession(title, directory)
    /**
     * Only the title changes; the api's third argument is always null here.
     */
    override suspend fun updateSession(id: String, title: String) = api.renameSession(id, title, null)
    override suspend fun archiveSession(id: String) = api.archiveSession(id, "")
    override suspend fun unarchiveSession(id: String) = api.unarchiveSession(id, null)
    override suspend fun deleteSession(id: String) = api.deleteSession(id, null)
    override suspend fun forkSession(sessionId: String, messageId: String?) = api.forkSession(sessionId, messageId)
    override suspend fun abortSession(id: String) = api.abortSession(id)
    override suspend fun summarizeSession(sessionId: String, providerId: String, modelId: String) =
        api.summarizeSession(sessionId, providerId, modelId)

    /**
     * Message calls take the session id as given, with no folder lookup.
     */
    override suspend fun messages(sessionId: String) = api.messages(sessionId)
    override suspend fun deleteMessage(sessionId: String, messageId: String) = api.deleteMessage(sessionId, messageId)
    /**
     * Goes through promptAsync, so this returns whatever that call returns.
     */
    override suspend fun prompt(sessionId: String, request: PromptRequest) = api.promptAsync(sessionId, request)

    /** The first argument names the command and the rest is its text. */
    override suspend fun runCommand(sessionId: String, arguments: List<String>, agent: String?) =
        api.executeCommand(sessionId, arguments.first(), arguments.drop(1).joinToString(" "), agent, null, null)

    override suspend fun agents() = api.agents()
    override suspend fun commands() = api.commands()
    /**
     * Asks for the projects under this runtime's own id and keeps each non-empty worktree;
     * worktrees "/a" and "" give ["/a"].
     */
    override suspend fun workspaces() = api.projects(id).map { it.worktree }.filter { it.isNotEmpty() }
    override suspend fun skills() = api.skills()
    override suspend fun providers() = api.providers()
    override suspend fun configProviders() = api.configProviders()
    override suspend fun config() = api.config()
    override suspend fun updateConfig(config: JsonObject) { api.updateConfig(config) }
    override suspend fun providerAuthMethods() = api.providerAuthMethods()
    override suspend fun setProviderApiKey(providerId: String, key: String, metadata: Map<String, String>) =
        api.setProviderApiKey(providerId, key, metadata)
    override suspend fun removeProviderAuth(providerId: String) = api.removeProviderAuth(providerId)

    /** The waiting questions of [sessionId] (of its folder), or of the server's own folder when none is given. */
    override suspend fun pendingQuestions(sessionId: String?) =
        api.pendingQuestions(sessionId?.let { api.session(it).directory }.orEmpty()).filter { sessionId == null || it.sessionId == sessionId }
    /**
     * The answer is sent as one answer to one question ("yes" becomes [["yes"]]), and comment is
     * not passed on.
     */
    override suspend fun answerQuestion(sessionId: String, questionId: String, answer: String, comment: String) {
        api.answerQuestion(sessionId, listOf(listOf(answer)), questionId)
    }
    override suspend fun rejectQuestion(sessionId: String, requestId: String) = api.rejectQuestion(sessionId, requestId)
    /**
     * The choice goes as its enum name in lower case, so an entry named ABC is sent as "abc".
     */
    override suspend fun respondToPermission(sessionId: String, permissionId: String, reply: PermissionChoice, remember: Boolean) =
        api.respondPermission(sessionId, permissionId, reply.name.lowercase(), remember)

    /**
     * MCP calls are keyed by server name and forwarded unchanged.
     */
    override suspend fun mcpServers() = api.mcpServers()
    override suspend fun addMcpServer(config: JsonObject) = api.addMcpServer(config)
    override suspend fun connectMcpServer(name: String) = api.connectMcpServer(name)
    override suspend fun disconnectMcpServer(name: String) = api.disconnectMcpServer(name)
    override suspend fun removeMcpAuth(name: String) = api.removeMcpAuth(name)

    /** The OpenCode client this runtime talks through (the MCP settings use it directly). */
    val client: OpenCodeApi get() = api

    /** A named MCP server's status, or null when the server is unknown or disabled. */
    suspend fun mcpStatus(name: String): String? =
        api.mcpServers().firstOrNull { it.name == name }?.status?.takeIf { it != "disabled" }

    /**
     * A null folder becomes "" here and in listFiles and readFile, while searchText and fileStatus
     * pass null through.
     */
    override suspend fun findFiles(query: String, directory: String?, includeDirectories: Boolean?, type: String?, limit: Int?) =
        api.findFiles(directory ?: "", query, includeDirectories, type, limit)
    override suspend fun searchText(pattern: String, directory: String?) = api.searchText(directory, pattern)
    override suspend fun listFiles(path: String, directory: String?) = api.files(directory ?: "", path)
    override suspend fun readFile(path: String, directory: String?) = api.fileContent(directory ?: "", path)
    override suspend fun fileStatus(directory: String?) = api.fileStatus(directory)
    /**
     * The api takes messageId before directory, so the arguments are reordered here.
     */
    override suspend fun sessionDiff(sessionId: String, directory: String?, messageId: String?) =
        api.sessionDiff(sessionId, messageId, directory)
    /**
     * The version-control calls need a folder, so none of them accepts null.
     */
    override suspend fun vcsDiff(directory: String, format: String, context: Int?) = api.vcsDiff(directory, format, context)
    override suspend fun vcsInfo(directory: String) = api.vcsInfo(directory)
    override suspend fun vcsStatus(directory: String) = api.vcsStatus(directory)
}
