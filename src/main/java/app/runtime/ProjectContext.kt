/*
 * Adapts a CodexInstaller to the app's AgentRuntime interface. Almost every call switches to
 * Dispatchers.IO and forwards to the installer, while a few answers are fixed in place. Model data
 * enters only through fetchModels, which parses the installer's model list into the volatile
 * models map and defaultModelId, so getProviderConfig returns an id only after fetchModels has
 * run. Server state and events come straight from the installer, and session, file, shell, VCS and
 * MCP calls pass their arguments on, dropping any that the installer methods used here do not
 * take. Auth handling recognises only the "openai" provider id.
 */
package app.runtime

import app.adb.discovery.ProviderStorage
import app.context.AppContext
import com.dalvaro.andcode.R
import com.dalvaro.andcode.core.api.McpServer
import com.dalvaro.andcode.core.api.OpenCodeAgent
import com.dalvaro.andcode.core.api.OpenCodeFileChange
import com.dalvaro.andcode.core.api.OpenCodeHealth
import com.dalvaro.andcode.core.api.OpenCodeSession
import com.dalvaro.andcode.core.api.OpenCodeVcsInfo
import com.dalvaro.andcode.core.api.PromptRequest
import com.dalvaro.andcode.core.api.ProviderAuthMethod
import com.dalvaro.andcode.core.api.ProviderCatalog
import com.dalvaro.andcode.core.api.QuestionRequest
import com.dalvaro.andcode.core.storage.DeviceStorage
import common.unsupported
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/**
 * The local Codex provider, adapting [CodexInstaller] to the shared [AgentRuntime] interface.
 *
 * Operations Codex does not support fail through [unsupported].
 */
class ProjectContext(
    @JvmField val server: CodexInstaller,
    private val context: AppContext,
) : AgentRuntime {
    override val id: String = "codex-local"
    override val name: String = "Codex"
    override val kind: ProviderKind = ProviderKind.CODEX
    override val mode: ProviderMode = ProviderMode.LOCAL
    override val sourceKind: RuntimeKind = RuntimeKind.LOCAL
    override val isRemote: Boolean = false

    override val capabilities = ProviderCapabilities(
        local = true,
        streaming = true,
        partTools = true,
        supportsForking = false,
        supportsConfigApi = false,
    )

    /**
     * Backs stateFlow; no method in this class assigns it, so collectors see the Uninitialized
     * start value.
     */
    @JvmField
    val stateSource = MutableStateFlow<InitialState>(InitialState.Uninitialized)

    val stateFlow: StateFlow<InitialState> = stateSource.asStateFlow()

    override val enabled: Boolean = true
    val isReady: Boolean = true

    /**
     * Both directories sit under the installer's root, e.g. <root>/workspace and
     * <root>/environment/rootfs.
     */
    val storage: ProviderStorage =
        ProviderStorage(
            File(server.root, "workspace"),
            File(server.root, "environment/rootfs"),
            DeviceStorage::mounts,
            1,
        )

    /** Models of the Codex provider, keyed by model id. */
    @Volatile
    private var models: Map<String, Any?> = emptyMap()

    /** Id of the model Codex reports as default, else of its first model. */
    @Volatile
    private var defaultModelId: String? = null

    /**
     * Set only after server.initialize() returns; if that call throws, the flag stays false.
     */
    @Volatile
    private var initialized = false

    /**
     * Read through on every access, so it always reflects server.state rather than a value
     * captured here.
     */
    val serverState get() = server.state

    /** The Codex app server under the name its jobs use (ClientCallJob reads threads through it). */
    val installer: CodexInstaller get() = server

    override fun events() = server.events

    /** Reads the models Codex reports and picks the default one. */
    private fun applyProviderConfig(response: JsonObject) {
        // Takes the models of the first parsed provider; first() throws if parsing yields no
        // providers, and in that case neither field is updated.
        models = OpenCodeParser.parseProviders(response, false).all.first().models
        val data = response["data"] as? JsonArray
        // Chosen from the raw "data" array: entries [{id:a},{id:b,isDefault:true}] give "b"; with
        // no entry marked isDefault true, the first entry "a" wins; a missing or non-array "data"
        // gives null.
        defaultModelId = if (data != null) {
            val entries = data.mapNotNull { it as? JsonObject }
            // Entries that are not JSON objects are skipped before either pick is made.
            val defaultEntry = entries.firstOrNull { (it["isDefault"] as? JsonPrimitive)?.booleanOrNull == true }
                ?: entries.firstOrNull()
            defaultEntry?.let { OpenCodeParser.string(it, "id") }
        } else {
            null
        }
    }

    /**
     * Null when the key is missing, holds an array or object, or holds JSON null.
     */
    private fun stringField(json: JsonObject, key: String): String? =
        (json[key] as? JsonPrimitive)?.contentOrNull

    suspend fun fetchModels() =
        withContext(Dispatchers.IO) {
            // The parse updates both cached fields before models is read back, so the result
            // matches defaultModelId.
            applyProviderConfig(server.listModels())
            models
        }

    /**
     * Ignores directory and returns the cached id, which stays null until fetchModels has run.
     */
    suspend fun getProviderConfig(directory: String) =
        withContext(Dispatchers.IO) { defaultModelId }

    suspend fun initialize() {
        withContext(Dispatchers.IO) {
            server.initialize()
            initialized = true
        }
    }

    /**
     * Does nothing; cached models change only through fetchModels.
     */
    suspend fun refreshProviders() = Unit

    override suspend fun providers(): ProviderCatalog =
        withContext(Dispatchers.IO) {
            val response = server.listModels()
            applyProviderConfig(response)
            OpenCodeParser.parseProviders(response, false)
        }

    /**
     * CodexHealthCheck asks Codex for its version and records the outcome in stateSource; any
     * failure is captured in the Result instead of being thrown.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun checkHealth(): Result<OpenCodeHealth> = runCatching {
        withContext(Dispatchers.IO, CodexHealthCheck(this, null) as suspend CoroutineScope.() -> OpenCodeHealth)
    }

    override suspend fun connect() = initialize()

    override suspend fun disconnect() = Unit

    /**
     * Turns any failure into an unhealthy OpenCodeHealth, so callers never need to handle an error
     * here.
     */
    override suspend fun health(): OpenCodeHealth =
        checkHealth().getOrElse { OpenCodeHealth(false, "") }

    override suspend fun sessions(directory: String?): List<OpenCodeSession> {
        val sessions = withContext(Dispatchers.IO) { server.sessions() }
        // A null directory keeps every session; otherwise only exact string matches remain, so
        // "/workspace" does not match "/workspace/".
        return sessions.filter { directory == null || it.directory == directory }
    }

    override suspend fun archivedSessions(directory: String?): List<OpenCodeSession> =
        withContext(Dispatchers.IO) { server.sessions(archived = true) }.filter { directory == null || it.directory == directory }

    override suspend fun session(sessionID: String) =
        withContext(Dispatchers.IO) { server.session(sessionID) }

    override suspend fun createSession(title: String?, directory: String?) =
        withContext(Dispatchers.IO) { server.createSession(directory, title) }

    override suspend fun deleteSession(sessionID: String) =
        withContext(Dispatchers.IO) { server.deleteSession(sessionID) }

    override suspend fun archiveSession(sessionID: String) =
        withContext(Dispatchers.IO) { server.archiveSession(sessionID) }

    suspend fun getSessionDetails(directory: String, sessionID: String) =
        withContext(Dispatchers.IO) { server.sessionDetails(directory, sessionID) }

    override suspend fun abortSession(sessionID: String) =
        withContext(Dispatchers.IO) { server.abortSession(sessionID) }

    suspend fun unrevertSession(sessionID: String) =
        withContext(Dispatchers.IO) { server.unrevertSession(sessionID) }

    suspend fun revertMessage(
        sessionID: String,
        messageID: String,
        partID: String,
        directory: String,
    ) {
        // The block body makes this return Unit whatever the installer call returns.
        withContext(Dispatchers.IO) { server.revertMessage(sessionID, messageID, partID, directory) }
    }

    /**
     * Messages are fetched by session id alone.
     */
    override suspend fun messages(sessionID: String) =
        withContext(Dispatchers.IO) { server.messages(sessionID) }

    suspend fun getTodos(sessionID: String) =
        withContext(Dispatchers.IO) { server.todos(sessionID) }

    suspend fun getProjectInfo(directory: String) =
        withContext(Dispatchers.IO) { server.projectInfo(directory) }

    override suspend fun readFile(path: String, directory: String?) =
        withContext(Dispatchers.IO) { server.fileContent(directory, path) }

    suspend fun getFileInfo(directory: String, path: String) =
        withContext(Dispatchers.IO) { server.fileInfo(directory, path) }

    suspend fun runShell(sessionID: String, command: String) =
        withContext(Dispatchers.IO) { server.runShell(sessionID, command) }

    /**
     * sessionID is not forwarded; the installer's sendMessage takes only text, permission and
     * aborted.
     */
    suspend fun sendMessage(
        sessionID: String,
        text: String,
        permission: PermissionChoice,
        aborted: Boolean,
    ) = withContext(Dispatchers.IO) { server.sendMessage(text, permission, aborted) }

    override suspend fun prompt(
        sessionID: String,
        request: PromptRequest,
    ) {
        // As with revertMessage, the block body discards the installer's return value.
        withContext(Dispatchers.IO) { server.sendPrompt(sessionID, request) }
    }

    /**
     * A fixed single agent; the installer is not consulted.
     */
    override suspend fun agents() =
        listOf(OpenCodeAgent("codex", "Codex", "primary", true))

    /**
     * A single fixed project rooted at /workspace, the same path sessionDiff falls back to.
     */
    suspend fun getProjects() =
        listOf(ProjectEntry("/workspace", "workspace", "/workspace"))

    override suspend fun commands(): Nothing = unsupported("commands")

    override suspend fun config(): Nothing = unsupported("config")

    override suspend fun configProviders(): Nothing = unsupported("config providers")

    override suspend fun updateConfig(payload: JsonObject): Nothing = unsupported("config update")

    override suspend fun skills(): Nothing = unsupported("skills")

    override suspend fun forkSession(sessionID: String, messageID: String?): Nothing = unsupported("session fork")

    override suspend fun summarizeSession(sessionID: String, providerID: String, modelID: String): Nothing =
        unsupported("session summarization")

    override suspend fun deleteMessage(sessionID: String, messageID: String): Nothing = unsupported("message delete")

    override suspend fun answerQuestion(
        sessionID: String,
        requestID: String,
        answer: String,
        comment: String,
    ): Nothing = unsupported("question answers")

    override suspend fun rejectQuestion(sessionID: String, requestID: String): Nothing =
        unsupported("question rejection")

    /** ProfileSaveCoroutine answers the approval request Codex is waiting on. */
    override suspend fun respondToPermission(sessionId: String, permissionId: String, reply: PermissionChoice, remember: Boolean) =
        withContext(Dispatchers.IO) { ProfileSaveCoroutine(this@ProjectContext, permissionId, reply, remember).save() as Boolean }

    /**
     * Returns no questions instead of failing, so callers that poll for questions simply get none.
     */
    override suspend fun pendingQuestions(directory: String?): List<QuestionRequest> = emptyList()

    /**
     * Only the "openai" key is offered, with OAuth and API-key methods labelled from string
     * resources.
     */
    override suspend fun providerAuthMethods(): Map<String, List<ProviderAuthMethod>> =
        mapOf(
            "openai" to listOf(
                ProviderAuthMethod("oauth", context.resources.getString(R.string.provider_auth_oauth)),
                ProviderAuthMethod("api", context.resources.getString(R.string.assistant_api_key)),
            ),
        )

    override suspend fun removeProviderAuth(providerID: String): Boolean {
        // Any other provider id returns false without touching the installer.
        if (providerID != "openai") return false
        withContext(Dispatchers.IO) { server.logout() }
        // True means logout returned; an exception from it propagates to the caller instead.
        return true
    }

    override suspend fun setProviderApiKey(
        providerID: String,
        apiKey: String,
        options: Map<String, String>,
    ): Boolean {
        if (providerID != "openai") return false
        // The installer's Boolean from the login attempt becomes the result.
        return withContext(Dispatchers.IO) { server.loginWithApiKey(apiKey) }
    }

    /**
     * Runs on the caller's dispatcher, unlike most forwarding calls in this class.
     */
    override suspend fun mcpServers() = server.mcpServers()

    override suspend fun addMcpServer(config: JsonObject): McpServer {
        // The name is trimmed before use, so "  docs " is stored as "docs"; a missing, non-string
        // or blank name throws IllegalStateException.
        val name = stringField(config, "name")?.trim()?.takeIf { it.isNotEmpty() }
            ?: error("An MCP server needs a name")
        // url and command are forwarded exactly as read, and either may be null.
        server.addMcpServer(name, stringField(config, "url"), stringField(config, "command"))
        // Re-reads the installer's list to return its entry; if none matches the trimmed name, a
        // bare McpServer(name) is returned.
        return server.mcpServers().firstOrNull { it.name == name } ?: McpServer(name)
    }

    override suspend fun connectMcpServer(name: String): Nothing = unsupported("MCP connect")

    /**
     * Unlike connect, disconnect is forwarded to the installer, on the caller's dispatcher.
     */
    override suspend fun disconnectMcpServer(name: String) = server.disconnectMcpServer(name)

    suspend fun mcpAuth(name: String): Nothing = unsupported("MCP auth")

    suspend fun mcpAuthCallback(name: String, code: String): Nothing = unsupported("MCP auth callback")

    override suspend fun removeMcpAuth(name: String): Nothing = unsupported("MCP remove auth")

    /**
     * Only directory, query and limit reach the installer; includeDirectories and type are
     * dropped, and limit may be null.
     */
    override suspend fun findFiles(
        query: String,
        directory: String?,
        includeDirectories: Boolean?,
        type: String?,
        limit: Int?,
    ) = withContext(Dispatchers.IO) { server.findFiles(directory, query, limit) }

    override suspend fun searchText(pattern: String, directory: String?) =
        withContext(Dispatchers.IO) { server.searchText(directory, pattern) }

    // Without a directory, the diff runs in the session's directory, else in the workspace.
    override suspend fun sessionDiff(sessionID: String, directory: String?, messageID: String?) =
        vcsDiff(
            directory
                ?: withContext(Dispatchers.IO) { server.sessionDirectory(sessionID) }
                ?: "/workspace",
            "unified",
            3,
        )

    /**
     * Only directory and contextLines reach GitBranchLookup; format is accepted for the contract
     * but not forwarded.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun vcsDiff(directory: String, format: String, contextLines: Int?): List<OpenCodeFileChange> =
        withContext(Dispatchers.IO, GitBranchLookup(this, directory, contextLines, null) as suspend CoroutineScope.() -> List<OpenCodeFileChange>)

    @Suppress("UNCHECKED_CAST")
    override suspend fun vcsInfo(directory: String): OpenCodeVcsInfo =
        withContext(Dispatchers.IO, GitRemoteHeadTask(this, directory, null) as suspend CoroutineScope.() -> OpenCodeVcsInfo)

    override suspend fun vcsStatus(directory: String) =
        withContext(Dispatchers.IO) { server.vcsStatus(directory) }

    override suspend fun unarchiveSession(id: String): Nothing = unsupported("session unarchive")

    override suspend fun updateSession(id: String, title: String): Nothing = unsupported("session rename")

    override suspend fun runCommand(sessionId: String, arguments: List<String>, agent: String?): Nothing = unsupported("commands")

    override suspend fun listFiles(path: String, directory: String?): Nothing = unsupported("file listing")

    override suspend fun fileStatus(directory: String?): Nothing = unsupported("file status")
}
