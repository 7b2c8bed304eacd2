/*
 * Adapts a local Antigravity command runner to the AgentRuntime interface, so
 * callers use the same session, file, VCS and MCP calls as for other providers. Nearly every
 * method moves blocking work onto the IO dispatcher, delegates to the CommandRunner passed in, and
 * turns the SessionRecord results into OpenCodeSession values. Session records live in the
 * runner's shared records map, and reads of that map take a lock on it. sendPrompt is the main
 * path: it may derive a title, stores any changed provider or model, sends the prompt, and only
 * after that launches a background announcement. Features the runner lacks either go through
 * unsupported or return empty or false results.
 */
package app.runtime

import com.dalvaro.andcode.core.api.McpServer
import com.dalvaro.andcode.core.api.OpenCodeAgent
import com.dalvaro.andcode.core.api.OpenCodeFileChange
import com.dalvaro.andcode.core.api.OpenCodeHealth
import com.dalvaro.andcode.core.api.OpenCodeSession
import com.dalvaro.andcode.core.api.OpenCodeTime
import com.dalvaro.andcode.core.api.PromptRequest
import com.dalvaro.andcode.core.api.ProviderCatalog
import com.dalvaro.andcode.core.api.QuestionRequest
import com.dalvaro.andcode.core.storage.DeviceStorage
import common.resolveProviderOverridesWithDefaults
import common.unsupported
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import app.adb.discovery.ProviderStorage
import java.io.File
import java.util.UUID

/**
 * Holds no session data of its own: the runner's records map, event flow and sessions state are
 * the source of truth, and this class only reads them or forwards calls.
 */
class AntigravityBackend(@JvmField val store: CommandRunner) : AgentRuntime {
    override val id = "antigravity-local"
    override val name = "Antigravity"
    override val kind = ProviderKind.ANTIGRAVITY
    override val mode = ProviderMode.LOCAL
    override val sourceKind = RuntimeKind.LOCAL
    /**
     * Forking is advertised as off, which matches forkSession going through unsupported.
     */
    override val capabilities = ProviderCapabilities(
        supportsWorkspaceBootstrap = true,
        supportsStudioBootstrap = true,
        supportsForking = false
    )

    /**
     * Nothing in this class assigns a new value, so state keeps reporting IDLE.
     */
    private val mutableState = MutableStateFlow(InitialState.IDLE)
    val state = mutableState.asStateFlow()
    val connected = true
    override val enabled = true
    override val isRemote = false
    /**
     * Both paths are resolved under the runner's root directory, so moving rootDir moves the
     * workspace and the rootfs together.
     */
    val storage = ProviderStorage(
        File(store.rootDir, "workspace"),
        File(store.rootDir, "environment/rootfs"),
        DeviceStorage::mounts,
        1
    )
    /**
     * SupervisorJob keeps one failed launched job from cancelling the scope, so a failing
     * announcement does not stop later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Read only once, when the flow below is built; later edits to the file are not picked up by
     * this instance.
     */
    private val permissionModeFile = File(store.rootDir, "antigravity-permission-mode")

    // A missing or unreadable file falls back to the default permission mode.
    private val _permissionModeState = MutableStateFlow(
        PermissionMode.parse(
            permissionModeFile.runCatching {
                // Trimming drops a trailing newline or spaces before the value is parsed.
                readText().trim()
            }.getOrNull()
        )
    )
    /**
     * Nothing here writes to this flow; sendPrompt takes its mode from the session record's
     * permissionMode instead.
     */
    val permissionModeState = _permissionModeState.asStateFlow()

    suspend fun status(): Any? = withContext(Dispatchers.IO) { store.pingAgent() }

    override suspend fun session(sessionId: String): OpenCodeSession {
        // Looks the record up on the caller's dispatcher; an unknown id throws
        // IllegalStateException through error.
        val record = store.findRecord(sessionId) ?: error("Session not found: $sessionId")
        return record.toOpenCodeSession()
    }

    /**
     * The record is written first, then the result is built locally rather than read back, using
     * the same title fallback as toOpenCodeSession.
     */
    override suspend fun createSession(title: String?, directory: String?): OpenCodeSession {
        val sessionId = UUID.randomUUID().toString()
        withContext(Dispatchers.IO) { store.createRecord(sessionId, directory, title) }
        return OpenCodeSession(
            id = sessionId,
            directory = directory ?: "/workspace",
            title = title ?: "Antigravity",
            time = OpenCodeTime(
                created = System.currentTimeMillis(),
                updated = System.currentTimeMillis()
            )
        )
    }

    suspend fun loadSession(sessionId: String) = withContext(Dispatchers.IO) { store.loadSessionDetails(sessionId) }

    suspend fun sessionById(sessionId: String): OpenCodeSession {
        // Unlike session, this goes through loadRecord on the IO dispatcher; a null result becomes
        // an IllegalStateException.
        return withContext(Dispatchers.IO) { store.loadRecord(sessionId) }?.toOpenCodeSession()
            ?: error("Antigravity session not found")
    }

    suspend fun attach(sessionKey: String, title: String): OpenCodeSession {
        withContext(Dispatchers.IO) { store.attachSession(sessionKey, title) }
        // The lookup succeeds only if attachSession has already made the record visible to
        // findRecord.
        return store.findRecord(sessionKey)?.toOpenCodeSession() ?: error("Antigravity session not found")
    }

    override suspend fun archivedSessions(directory: String?): List<OpenCodeSession> {
        // The filter runs under the map's lock, so the runner cannot change the map mid-iteration;
        // conversion happens after the lock is released. A null directory matches every record,
        // otherwise the match is on the exact string.
        val records = synchronized(store.records) {
            store.records.values.filter { it.archived && (directory == null || it.directory == directory) }
        }
        return records.map { it.toOpenCodeSession() }
    }

    override suspend fun sessions(directory: String?): List<OpenCodeSession> {
        val records = synchronized(store.records) {
            store.records.values.filter { !it.archived && (directory == null || it.directory == directory) }
        }
        return records.map { it.toOpenCodeSession() }
    }

    suspend fun reload() { withContext(Dispatchers.IO) { store.reloadRecords() } }

    override suspend fun updateConfig(config: JsonObject): Nothing = unsupported("config update")

    override suspend fun prompt(sessionKey: String, body: PromptRequest) {
        val session = store.findRecord(sessionKey) ?: error("Antigravity session not found")
        // Checked once, before sending, so the same decision later controls whether the prompt is
        // announced.
        val shouldSetTitle = session.title == null
        if (shouldSetTitle) {
            // Takes the first non-blank trimmed line. For example, "Fix the login bug in the
            // settings screen please" has 47 characters and becomes "Fix the login bug in the
            // settings screen…". Text with no non-blank line yields null, and no title is set.
            val promptTitle = body.text.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }?.let { line ->
                if (line.length > 40) line.take(40).trim() + "…" else line
            }
            promptTitle?.let { title ->
                withContext(Dispatchers.IO) { store.setTitleIfMissing(sessionKey, title) }
            }
        }

        // The body's overrides are resolved against the session's stored provider and model, with
        // "antigravity" passed as the default.
        val (resolvedProviderId, resolvedModelId) = body.resolveProviderOverridesWithDefaults(
            "antigravity", session.providerId, session.modelId
        )
        // Writes only when a value changed, so a prompt that keeps the same model causes no store
        // update.
        if (resolvedProviderId != session.providerId || resolvedModelId != session.modelId) {
            withContext(Dispatchers.IO) {
                store.updateProviderFields(
                    sessionKey, resolvedProviderId, resolvedModelId
                )
            }
        }

        // Uses the session snapshot read at the top; the resolved ids are passed explicitly
        // because that snapshot still holds the old ones.
        val permission = PermissionMode.parse(session.permissionMode)
        // getOrThrow rethrows a failed send, which also skips the announcement below.
        store.sendPrompt(
            sessionKey,
            session.directory,
            body.text,
            session.conversationId,
            resolvedProviderId,
            resolvedModelId,
            permission,
            body.attachments
        ).getOrThrow()

        if (shouldSetTitle) {
            // The announcement runs without being awaited; sendPrompt returns before it finishes,
            // and its errors do not reach the caller.
            scope.launch {
                store.announcePrompt(sessionKey, body)
            }
        }
    }

    /**
     * Questions and permission prompts are never surfaced here, so these return empty or false
     * instead of calling unsupported.
     */
    override suspend fun pendingQuestions(sessionId: String?): List<QuestionRequest> = emptyList()

    override suspend fun answerQuestion(sessionId: String, questionId: String, answer: String, comment: String) = Unit

    override suspend fun rejectQuestion(sessionId: String, messageID: String): Boolean = unsupported("question rejection")

    override suspend fun respondToPermission(
        sessionKey: String,
        permissionId: String,
        response: PermissionChoice,
        remember: Boolean
    ): Boolean = false

    /**
     * Returns true whatever the runner did, since abort's result is not checked.
     */
    override suspend fun abortSession(sessionKey: String): Boolean {
        store.abort(sessionKey)
        return true
    }

    override suspend fun updateSession(
        sessionId: String,
        title: String,
    ): OpenCodeSession {
        withContext(Dispatchers.IO) { store.applyRename(sessionId, title, null, null) }
        return session(sessionId)
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun mcpServers(): List<McpServer> =
        withContext(Dispatchers.IO, McpServerLoader(this, null) as suspend CoroutineScope.() -> List<McpServer>)

    override suspend fun disconnectMcpServer(id: String): Boolean = withContext(Dispatchers.IO) { store.disconnectServer(id) }

    override suspend fun addMcpServer(config: JsonObject): McpServer = withContext(Dispatchers.IO) { AddMcpServer(this@AntigravityBackend, config)() }

    /**
     * Only directory, query and limit are forwarded; all and offset have no effect.
     */
    override suspend fun findFiles(
        query: String,
        directory: String?,
        all: Boolean?,
        offset: String?,
        limit: Int?
    ): List<String> = withContext(Dispatchers.IO) { store.searchFiles(directory, query, limit) }

    /**
     * mode is not forwarded; only directory and the context line count reach the runner.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun vcsDiff(directory: String, mode: String, context: Int?): List<OpenCodeFileChange> =
        withContext(Dispatchers.IO, ReadSettingTask(this, directory, context, null) as suspend CoroutineScope.() -> List<OpenCodeFileChange>)

    override suspend fun vcsInfo(directory: String) = withContext(Dispatchers.IO) { store.loadVcsInfo(directory) }

    override suspend fun vcsStatus(directory: String) = withContext(Dispatchers.IO) { store.loadVcsStatus(directory) }

    /**
     * Hands out the runner's own flows, so every subscriber sees the same stream.
     */
    override fun events() = store.events

    fun sessionsState() = store.records

    override suspend fun agents() = listOf(OpenCodeAgent("antigravity", "Antigravity", "primary", true))

    override suspend fun sessionDiff(sessionId: String, directory: String?, messageId: String?): List<OpenCodeFileChange> {
        // Directory order: the explicit argument, then the session record's directory, then
        // "/workspace". The diff is always unified with 3 context lines.
        val diffDirectory = directory ?: store.findRecord(sessionId)?.directory ?: "/workspace"
        return vcsDiff(diffDirectory, "unified", 3)
    }

    override suspend fun searchText(pattern: String, directory: String?) = withContext(Dispatchers.IO) { store.searchTextInternal(pattern, directory) }

    suspend fun sessionForKey(sessionKey: String): OpenCodeSession {
        // Reloads the record from the runner before converting, unlike session, which uses the
        // cached lookup.
        return withContext(Dispatchers.IO) { store.reloadRecord(sessionKey) }?.toOpenCodeSession()
            ?: error("Antigravity session not found")
    }

    suspend fun runInBackground(sessionId: String, idempotencyKey: String?): Any = withContext(Dispatchers.IO) { store.runInBackground(sessionId) }

    override suspend fun forkSession(sessionId: String, messageId: String?): Nothing = unsupported("session fork")

    override suspend fun checkHealth(): Result<OpenCodeHealth> = withContext(Dispatchers.IO) { store.checkHealth() }

    /**
     * A failed health result becomes an unhealthy OpenCodeHealth with an empty message, so only
     * checkHealth exposes the error.
     */
    override suspend fun health(): OpenCodeHealth = checkHealth().getOrElse { OpenCodeHealth(false, "") }

    override suspend fun commands(): Nothing = unsupported("commands")

    override suspend fun skills(): Nothing = unsupported("skills")

    override suspend fun summarizeSession(sessionId: String, providerId: String, modelId: String): Nothing = unsupported("session summarization")

    override suspend fun configProviders(): Nothing = unsupported("config providers")

    override suspend fun removeProviderAuth(providerId: String): Nothing = unsupported("provider authentication removal")

    override suspend fun setProviderApiKey(providerId: String, apiKey: String, metadata: Map<String, String>): Nothing = unsupported("provider API authentication")

    override suspend fun providerAuthMethods(): Nothing = unsupported("provider auth methods")

    suspend fun mcpAuth(serverId: String): Any = unsupported("MCP auth")

    suspend fun mcpAuthCallback(serverId: String, code: String): Any = unsupported("MCP auth callback")

    override suspend fun removeMcpAuth(serverId: String): Nothing = unsupported("MCP remove auth")

    override suspend fun connectMcpServer(serverId: String): Nothing = unsupported("MCP connect")

    override suspend fun config(): Nothing = unsupported("config")

    override suspend fun deleteMessage(sessionID: String, messageID: String): Nothing = unsupported("message delete")

    override suspend fun readFile(path: String, directory: String?) = withContext(Dispatchers.IO) { store.readFile(path, directory) }

    override suspend fun listFiles(path: String, directory: String?) = withContext(Dispatchers.IO) { store.listFiles(path, directory) }

    suspend fun projects(): List<ProjectEntry> {
        // Copies the values under the lock so the mapping below works on a stable list.
        val data = synchronized(store.records) { store.records.values.toList() }
        // Each distinct directory becomes one project named after its last path segment:
        // "/workspace/app" gives "app", and "/" gives a blank segment, so the name falls back to
        // "/".
        return data.map { it.directory }.distinct().map { dir ->
            val prefix = dir.substringAfterLast('/', dir)
            ProjectEntry(id = dir, name = prefix.takeIf { it.isNotBlank() } ?: dir, path = dir)
        }.distinctBy { it.id }
    }

    suspend fun dispose() {}

    override suspend fun messages(sessionId: String) = withContext(Dispatchers.IO) { store.loadMessages(sessionId) }

    suspend fun sessionMetadata(sessionId: String, field: String): Any? = withContext(Dispatchers.IO) { store.loadSessionMetadata(sessionId, field) }

    /**
     * Shares loadSession's result, with the id passed straight through.
     */
    suspend fun sessionInfo(otherSessionId: String): Any? = loadSession(otherSessionId)

    override suspend fun connect() = Unit

    override suspend fun disconnect() = dispose()

    @Suppress("UNCHECKED_CAST")
    override suspend fun providers(): ProviderCatalog =
        withContext(Dispatchers.IO, ProviderCatalogLoader(this, null) as suspend CoroutineScope.() -> ProviderCatalog)

    override suspend fun archiveSession(id: String): Nothing = unsupported("session archive")

    override suspend fun unarchiveSession(id: String): Nothing = unsupported("session unarchive")

    override suspend fun deleteSession(id: String): Nothing = unsupported("session delete")

    override suspend fun runCommand(sessionId: String, arguments: List<String>, agent: String?): Nothing = unsupported("commands")

    override suspend fun fileStatus(directory: String?): Nothing = unsupported("file status")

    /**
     * Copies the stored timestamps, including archivedAt, and falls back to "Antigravity" for a
     * missing title, as createSession does.
     */
    private fun SessionRecord.toOpenCodeSession(): OpenCodeSession {
        return OpenCodeSession(
            id = id,
            directory = directory,
            title = title ?: "Antigravity",
            time = OpenCodeTime(
                created = createdAt,
                updated = updatedAt,
                archived = archivedAt
            )
        )
    }
}
