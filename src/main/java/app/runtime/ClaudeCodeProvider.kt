/*
 * Adapts a locally installed Claude Code command-line tool to the AgentRuntime interface, keeping
 * its own session list in JSON files under host.dir. Session records live in one in-memory map
 * guarded by lock, and every change to that map goes through persistSessions, which republishes
 * per-session permission modes and rewrites the store file. Prompting, commands, file search, git
 * and MCP operations run on the IO dispatcher and hand off to helper functions, while
 * configuration, provider auth, forking and summarization report unsupported. Deleted session ids
 * go on a separate forgotten list so that importExternalSessions never brings them back.
 */
package app.runtime

import app.settings2.resolveModelSelection
import app.settings2.readFrontMatter
import com.dalvaro.andcode.core.api.McpServer
import com.dalvaro.andcode.core.api.OpenCodeAgent
import com.dalvaro.andcode.core.api.OpenCodeCommand
import com.dalvaro.andcode.core.api.OpenCodeFileChange
import com.dalvaro.andcode.core.api.OpenCodeHealth
import com.dalvaro.andcode.core.api.OpenCodeSkill
import com.dalvaro.andcode.core.api.OpenCodeVcsInfo
import com.dalvaro.andcode.core.api.QuestionRequest
import com.dalvaro.andcode.core.api.OpenCodeEvent
import com.dalvaro.andcode.core.api.OpenCodeMessage
import com.dalvaro.andcode.core.api.OpenCodeModel
import com.dalvaro.andcode.core.api.OpenCodeModelReference
import com.dalvaro.andcode.core.api.OpenCodeProvider
import com.dalvaro.andcode.core.api.OpenCodeSession
import com.dalvaro.andcode.core.api.OpenCodeTime
import com.dalvaro.andcode.core.api.PromptRequest
import com.dalvaro.andcode.core.api.ProviderCatalog
import com.dalvaro.andcode.core.storage.DeviceStorage
import app.adb.discovery.ProviderStorage
import app.agent.InstallState
import app.common.promptWith
import app.context.AppContext
import app.install.InstallProgress
import app.settings.SecretStore
import common.unsupported
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import java.io.File
import java.util.Locale
import java.util.UUID

/**
 * Takes the session host, the app context, a secret store and a check that is consulted only
 * before importing external sessions.
 */
class ClaudeCodeProvider(
    @JvmField val host: SessionRepository,
    private val settings: AppContext,
    private val secrets: SecretStore,
    private val enabledCheck: () -> Boolean
) : AgentRuntime {
    override val id = "claude-code-local"
    override val name = "Claude Code"
    override val kind = ProviderKind.CLAUDE_CODE
    override val mode = ProviderMode.LOCAL
    override val sourceKind = RuntimeKind.LOCAL
    /**
     * Install state starts as Unknown and only install moves it to Installing, then to Installed
     * or Failed.
     */
    private val mutableModels = MutableStateFlow<InstallState>(InstallState.Unknown)
    val models: StateFlow<InstallState> = mutableModels.asStateFlow()
    override val enabled = true
    override val capabilities: ProviderCapabilities
        get() {
            // Readiness is probed on every read of capabilities and is never cached. Any exception
            // from the probe counts as not ready, which turns off local and session support while
            // streaming and part tools stay on.
            val ready = runCatching { SettingsProbe.isReady(File(host.dir, "environment/rootfs")) }
                .getOrDefault(false)
            return ProviderCapabilities(
                local = ready,
                sessions = ready,
                streaming = true,
                partTools = true,
                defaultAgent = false
            )
        }
    val status get() = host.status
    override val isRemote: Boolean get() = false

    /**
     * One JSON codec serves both store files, and ignoreUnknownKeys lets records with extra fields
     * still decode.
     */
    private val mutableStates = Json { ignoreUnknownKeys = true }
    /**
     * Guards sessions and forgottenSessions. The monitor is reentrant, so deleteSession can call
     * saveForgottenSessions while it already holds the lock.
     */
    private val lock = Any()
    private val storeFile = File(host.dir, "claude-sessions.json")
    private val forgottenFile = File(host.dir, "claude-forgotten-sessions.json")
    private val permissionModeFile = File(host.dir, "claude-permission-mode")
    /**
     * Loaded once at construction, and a missing or unreadable file yields an empty map rather
     * than an error. If two records share an id the later one wins, and the map keeps file order,
     * which lastSessionDirectory relies on.
     */
    private val sessions = runCatching {
        mutableStates.decodeFromString(ListSerializer(StoredSession.serializer()), storeFile.readText())
            .associateBy { it.session.id }.toMutableMap()
    }
        .getOrElse { mutableMapOf() }
    /**
     * Uses the same fallback: an unreadable forgotten-list file gives an empty set.
     */
    private val forgottenSessions = runCatching {
        mutableStates.decodeFromString(ListSerializer(String.serializer()), forgottenFile.readText()).toMutableSet()
    }
        .getOrElse { mutableSetOf() }
    /**
     * Maps session id to permission mode. It is seeded from the loaded records and replaced as a
     * whole by persistSessions.
     */
    private val mutableDefaults = MutableStateFlow(sessions.mapValues { it.value.permissionMode })
    val permissionModes: StateFlow<Map<String, String>> = mutableDefaults.asStateFlow()
    /**
     * Read once from permissionModeFile with surrounding whitespace trimmed. A missing file passes
     * null to PermissionMode.parse.
     */
    private val mutableDefaultModel = MutableStateFlow(
        PermissionMode.parse(runCatching { permissionModeFile.readText().trim() }.getOrNull())
    )
    val defaultModels: StateFlow<PermissionMode> = mutableDefaultModel.asStateFlow()
    /**
     * SupervisorJob keeps one failed background job, such as a title refinement, from cancelling
     * the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The workspace and root filesystem sit under host.dir next to the session files.
     */
    val environment = ProviderStorage(
        File(host.dir, "workspace"),
        File(host.dir, "environment/rootfs"),
        DeviceStorage::mounts,
        1
    )

    override fun events(): SharedFlow<OpenCodeEvent> = host.events

    /**
     * Takes the directory of the session inserted into the map most recently, and replacing an
     * existing record keeps its old position. Falls back to /workspace when there are no sessions
     * or that session has no directory.
     */
    fun lastSessionDirectory(): String =
        synchronized(lock) { sessions.values.lastOrNull()?.session?.directory ?: "/workspace" }

    /**
     * Publishes Installing before any work starts. Installation counts as successful only if
     * host.version() returns non-null afterwards. Otherwise the exception message, or
     * settings.unknownError() when it has none, becomes the Failed state, and the Result is
     * returned unchanged.
     */
    fun install(progress: InstallProgress): Result<String> {
        mutableModels.value = InstallState.Installing
        val result = runCatching {
            host.install(progress)
            host.version() ?: error("Claude Code did not report a version after installation")
        }
        result.onSuccess { mutableModels.value = InstallState.Installed(it) }
        result.exceptionOrNull()?.let {
            mutableModels.value = InstallState.Failed(it.message ?: settings.unknownError())
        }
        return result
    }

    /** Removes the CLI from the guest; the install state goes back to Unknown. */
    fun uninstall(): Result<Unit> = runCatching { host.uninstall() }.onSuccess { mutableModels.value = InstallState.Unknown }

    // Callers hold the lock.
    private fun persistSessions() {
        // Values are snapshotted once, so the permission-mode flow and the file describe the same
        // set. Write failures are swallowed, which leaves the in-memory map as the source of truth
        // until the next save.
        val storedPairs = sessions.values.toList()
        mutableDefaults.value = storedPairs.associate { it.session.id to it.permissionMode }
        runCatching {
            storeFile.parentFile?.mkdirs()
            storeFile.writeText(
                mutableStates.encodeToString(ListSerializer(StoredSession.serializer()), storedPairs)
            )
        }
    }

    private fun saveForgottenSessions() {
        // Copies the set under the lock and then writes outside it. Errors are dropped the same
        // way as in persistSessions.
        val ids = synchronized(lock) { forgottenSessions.toList() }
        runCatching {
            forgottenFile.parentFile?.mkdirs()
            forgottenFile.writeText(mutableStates.encodeToString(ListSerializer(String.serializer()), ids))
        }
    }

    override suspend fun providers(): ProviderCatalog {
        // Refreshes the host's model catalog before its list is read below.
        host.modelCatalog.refresh(false)
        // Models of non-archived sessions are collected so that a session's chosen model stays
        // listed even if the CLI no longer reports it.
        val usedModels = synchronized(lock) { sessions.values.filter { !it.archived }.map { it.model } }
        val resolved = host.resolvedModelNames.value
        val fetched = host.modelCatalog.models.value
        // Every model gets the same options: each variant name mapped to itself as a JSON string.
        val options = ClaudeModels.variants.associateWith { JsonPrimitive(it) }
        val models = LinkedHashMap<String, OpenCodeModel>()
        if (fetched.isNotEmpty()) {
            // Known models first, then extra "claude-" models reported by the CLI.
            val (extra, known) = fetched.partition {
                // partition puts matching items first, so extra holds claude- ids outside the
                // defaults and known holds everything else, including default. For example,
                // fetched [claude-x-1, sonnet, default] gives the order sonnet, default,
                // claude-x-1.
                it.id != "default" && it.id !in ClaudeModels.defaultIds && it.id.startsWith("claude-")
            }
            for (model in known + extra) {
                var displayName = model.name
                // A name with no digit is replaced by fullName or the host's resolved name when
                // one exists, and default always keeps its own name. putIfAbsent keeps the first
                // entry for a repeated id.
                if (model.id != "default" && displayName.none { it.isDigit() }) {
                    displayName = model.fullName ?: resolved[model.id] ?: displayName
                }
                models.putIfAbsent(
                    model.id,
                    OpenCodeModel(id = model.id, providerID = "claude-code", name = displayName, options = options)
                )
            }
        } else {
            // Without fetched models the built-in ids are listed, each named by its resolved name
            // or by the id with a capitalised first letter, so sonnet becomes Sonnet.
            for (modelId in ClaudeModels.defaultIds) {
                val displayName = resolved[modelId] ?: modelId.replaceFirstChar { it.titlecase(Locale.ROOT) }
                models[modelId] =
                    OpenCodeModel(id = modelId, providerID = "claude-code", name = displayName, options = options)
            }
        }
        // Blank ids are skipped, and ids already listed are not overwritten.
        for (used in usedModels) {
            val modelId = used.trim()
            if (modelId.isNotEmpty() && !models.containsKey(modelId)) {
                models[modelId] = OpenCodeModel(
                    id = modelId,
                    providerID = "claude-code",
                    name = resolved[modelId] ?: modelId,
                    options = options
                )
            }
        }
        // Prefers sonnet, then the first listed model; with an empty map it still names sonnet.
        val defaultModel = if (models.containsKey("sonnet")) "sonnet" else models.keys.firstOrNull() ?: "sonnet"
        return ProviderCatalog(
            listOf(OpenCodeProvider("claude-code", "Claude Code", models)),
            mapOf("claude-code" to defaultModel),
            listOf("claude-code")
        )
    }

    /**
     * The agent argument is ignored; only the session id and the arguments reach executeCommand.
     */
    override suspend fun runCommand(sessionId: String, arguments: List<String>, agent: String?) =
        withContext(Dispatchers.IO) { executeCommand(sessionId, arguments) }

    override suspend fun answerQuestion(sessionId: String, questionId: String, answer: String, comment: String) {
        withContext(Dispatchers.IO) { submitAnswer(sessionId, questionId, answer, comment) }
    }

    /**
     * sessionId is not passed on, so the permission is identified by permissionId alone.
     */
    override suspend fun respondToPermission(
        sessionId: String,
        permissionId: String,
        reply: PermissionChoice,
        remember: Boolean
    ) = withContext(Dispatchers.IO) { submitPermissionReply(permissionId, reply, remember) }

    override suspend fun prompt(sessionId: String, request: PromptRequest) {
        // A title is derived only while the session still has the placeholder title or a blank
        // one.
        val stored = synchronized(lock) { sessions[sessionId] } ?: error("Claude Code session not found")
        val needsTitle = stored.session.title == "Claude Code" || stored.session.title.isBlank()
        if (needsTitle) {
            // First non-empty line of the prompt, cut to 40 characters.
            val title = request.text.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }
                ?.let { if (it.length > 40) it.take(40).trimEnd() + "\u2026" else it }
            // For example, a 50-character first line becomes its first 40 characters, with
            // trailing spaces trimmed, plus an ellipsis. An all-blank prompt gives null and leaves
            // the title alone, but refineTitle still runs in the background with that null.
            if (title != null) {
                updateSession(sessionId, title)
            }
            scope.launch { refineTitle(sessionId, request, title) }
        }
        // The model falls back to the stored one when the selection names none, while the variant
        // is taken from the selection as is.
        val selection = request.resolveModelSelection("claude-code", stored.model, stored.variant, setOf("anthropic"))
        val model = selection.modelId ?: stored.model
        val variant = selection.variant
        // The record is re-read under the lock because updateSession above may have replaced it.
        // It is rewritten and persisted only when the model or variant actually changed, and this
        // fresh copy is what runPrompt receives.
        val current = synchronized(lock) {
            var current = sessions[sessionId] ?: error("Claude Code session not found")
            if (model != current.model || variant != current.variant) {
                current = current.copy(model = model, variant = variant)
                sessions[sessionId] = current
                persistSessions()
            }
            current
        }
        withContext(Dispatchers.IO) { runPrompt(sessionId, current, request, model, variant) }
    }

    suspend fun importExternalSessions(directory: String?): List<OpenCodeSession> {
        // Nothing is imported while enabledCheck returns false.
        if (!enabledCheck()) return emptyList()
        val knownIds: Set<String>
        val forgottenIds: Set<String>
        synchronized(lock) {
            knownIds = sessions.keys.toSet()
            forgottenIds = forgottenSessions.toSet()
        }
        // Discovery runs outside the lock on a snapshot of known and forgotten ids, which is why
        // each result is checked again below before insertion.
        val discovered = withContext(Dispatchers.IO) { claudeTranscriptLoader(this@ClaudeCodeProvider, directory, knownIds, forgottenIds) }
        if (discovered.isEmpty()) return emptyList()
        val imported = ArrayList<OpenCodeSession>()
        synchronized(lock) {
            var changed = false
            for (found in discovered) {
                if (!sessions.containsKey(found.id) && !forgottenSessions.contains(found.id)) {
                    val session = OpenCodeSession(
                        id = found.id,
                        directory = found.directory,
                        title = found.title,
                        time = OpenCodeTime(created = found.created, updated = found.updatedAt)
                    )
                    // Imported sessions start on sonnet, with the default model taken from secrets and
                    // the current permission mode at import time.
                    sessions[found.id] = StoredSession(
                        session = session,
                        defaultModel = secrets.current.value,
                        model = "sonnet",
                        permissionMode = mutableDefaultModel.value.id
                    )
                    imported.add(session)
                    changed = true
                }
            }
            if (changed) persistSessions()
        }
        // announceImportedSessions is called only when at least one new session was added.
        if (imported.isNotEmpty()) {
            withContext(Dispatchers.IO) { announceImportedSessions(imported) }
        }
        return imported
    }

    override suspend fun abortSession(id: String): Boolean {
        // Always reports true, whatever stopSession found.
        withContext(Dispatchers.IO) { stopSession(id) }
        return true
    }

    override suspend fun addMcpServer(config: JsonObject): McpServer {
        // optString returns null for missing keys, JSON null and non-primitive values, and blank
        // names are rejected as well.
        val serverName = optString(config, "name")?.takeIf { !it.isBlank() }
            ?: error("An MCP server needs a name")
        val url = optString(config, "url")
        val command = optString(config, "command")
        // Shell single-quoting turns each embedded quote into '\'' so the value stays one literal
        // word. For example, it's becomes 'it'\''s'.
        val quotedName = "'" + serverName.replace("'", "'\\''") + "'"
        // A non-blank url wins over command. A command is split on whitespace and each token is
        // quoted separately, so npx -y pkg becomes 'npx' '-y' 'pkg' and metacharacters inside it
        // reach the shell as literal text. 2>&1 merges standard error into standard output.
        val shellCommand = when {
            url != null && !url.isBlank() ->
                "/usr/bin/claude mcp add --transport http " + quotedName + " " +
                    "'" + url.replace("'", "'\\''") + "'" + " 2>&1"
            command != null && !command.isBlank() ->
                "/usr/bin/claude mcp add " + quotedName + " -- " +
                    command.trim().split(Regex("\\s+")).joinToString(" ") {
                        "'" + it.replace("'", "'\\''") + "'"
                    } + " 2>&1"
            else -> null
        } ?: error("An MCP server needs a command or a URL")
        withContext(Dispatchers.IO) { runShell(shellCommand) }
        // The server list is re-read after adding. If no entry has the same name, a bare McpServer
        // with just the name is returned.
        return mcpServers().firstOrNull { it.name == serverName } ?: McpServer(serverName)
    }

    override suspend fun commands() = withContext(Dispatchers.IO) { readCommands() }

    override suspend fun config() = unsupported("config")

    override suspend fun configProviders() = unsupported("config providers")

    override suspend fun connectMcpServer(name: String) = unsupported("MCP connect")

    override suspend fun createSession(title: String?, directory: String?): OpenCodeSession {
        // New sessions get a random UUID, /workspace when no directory is given, and the
        // placeholder title Claude Code when the title is null or blank, which makes prompt derive
        // a title later.
        val now = System.currentTimeMillis()
        val session = OpenCodeSession(
            id = UUID.randomUUID().toString(),
            directory = directory ?: "/workspace",
            title = title?.takeIf { it.isNotBlank() } ?: "Claude Code",
            time = OpenCodeTime(created = now, updated = now)
        )
        synchronized(lock) {
            // No model or variant is passed here, so StoredSession's own parameter defaults apply.
            sessions[session.id] = StoredSession(
                session = session,
                defaultModel = secrets.current.value,
                permissionMode = mutableDefaultModel.value.id
            )
            persistSessions()
        }
        return session
    }

    override suspend fun deleteMessage(sessionId: String, messageId: String) = unsupported("message delete")

    override suspend fun disconnectMcpServer(name: String) = unsupported("MCP disconnect")

    /**
     * Returns null rather than an empty list when the cache holds nothing.
     */
    suspend fun recentMessages(sessionId: String): List<OpenCodeMessage>? {
        val stored = synchronized(lock) { sessions[sessionId] }
        val messages = withContext(Dispatchers.IO) { readCachedMessages(sessionId) }
        if (messages.isEmpty()) return null
        return withDefaultModel(stored, messages)
    }

    override suspend fun findFiles(
        query: String,
        directory: String?,
        includeDirectories: Boolean?,
        type: String?,
        limit: Int?
    ) = withContext(Dispatchers.IO) { searchFiles(query, directory, limit) }

    override suspend fun forkSession(sessionId: String, messageId: String?) = unsupported("session fork")

    /**
     * Idempotent: an already archived session is returned as stored, without touching its
     * timestamp or the file.
     */
    override suspend fun archiveSession(id: String): OpenCodeSession =
        synchronized(lock) {
            val stored = sessions[id] ?: error("Claude Code session not found")
            if (!stored.archived) {
                val time = stored.session.time.copy(archived = System.currentTimeMillis())
                sessions[id] = stored.copy(session = stored.session.copy(time = time), archived = true)
                persistSessions()
            }
            sessions.getValue(id).session
        }

    suspend fun verifyInstallation() = withContext(Dispatchers.IO) { checkInstallation() }

    override suspend fun health() = withContext(Dispatchers.IO) { probeHealth() }

    override suspend fun messages(sessionId: String): List<OpenCodeMessage> {
        val stored = synchronized(lock) { sessions[sessionId] }
        val messages = withContext(Dispatchers.IO) { readMessages(sessionId, stored) }
        return withDefaultModel(stored, messages)
    }

    override suspend fun connect() = Unit

    override suspend fun agents() = listOf(OpenCodeAgent("claude", "Claude Code", "primary", true))

    override suspend fun session(id: String): OpenCodeSession =
        synchronized(lock) { sessions[id]?.session } ?: error("Session not found: $id")

    override suspend fun sessions(directory: String?): List<OpenCodeSession> {
        // Both the filter and each session's directory are normalized before comparing, and a
        // session without a directory compares as the empty string.
        val normalized = directory?.let { WorkspacePath.normalize(it) }
        return synchronized(lock) {
            sessions.values.filter { !it.archived }.map { it.session }.filter {
                normalized == null || WorkspacePath.normalize(it.directory ?: "") == normalized
            }
        }
    }

    override suspend fun archivedSessions(directory: String?): List<OpenCodeSession> =
        synchronized(lock) {
            // Matches the directory by plain string equality, and a null filter returns every
            // archived session.
            sessions.values.filter { it.archived }.map { it.session }
                .filter { directory == null || it.directory == directory }
        }

    /**
     * Sets the title and bumps the updated time under the lock, then emits SessionUpdated outside
     * it. tryEmit does not suspend and returns false if the flow cannot take the event
     * immediately.
     */
    override suspend fun updateSession(id: String, title: String): OpenCodeSession {
        val updated = synchronized(lock) {
            val stored = sessions[id] ?: error("Claude Code session not found")
            val updated = stored.session.copy(
                title = title,
                time = stored.session.time.copy(
                    updated = System.currentTimeMillis()
                )
            )
            sessions[id] = stored.copy(session = updated)
            persistSessions()
            updated
        }
        host.events.tryEmit(OpenCodeEvent.SessionUpdated(updated))
        return updated
    }

    suspend fun mcpAuth(name: String): Nothing = unsupported("MCP auth")

    suspend fun mcpAuthCallback(name: String, code: String): Nothing = unsupported("MCP auth callback")

    override suspend fun mcpServers(): List<McpServer> = withContext(Dispatchers.IO) { readMcpServers() }

    /**
     * Mirror of archiveSession: it clears the archived time and flag only when they are set.
     */
    override suspend fun unarchiveSession(id: String): OpenCodeSession =
        synchronized(lock) {
            val stored = sessions[id] ?: error("Claude Code session not found")
            if (stored.archived) {
                val time = stored.session.time.copy(archived = null)
                sessions[id] = stored.copy(session = stored.session.copy(time = time), archived = false)
                persistSessions()
            }
            sessions.getValue(id).session
        }

    override suspend fun deleteSession(id: String): Boolean {
        // A removed id is also recorded as forgotten so that later imports skip it. The forgotten
        // file is rewritten only when the id was new to that set.
        val removed = synchronized(lock) {
            (sessions.remove(id) != null).also {
                if (it) {
                    persistSessions()
                    if (forgottenSessions.add(id)) saveForgottenSessions()
                }
            }
        }
        // deleteTranscript runs even when no record was removed.
        withContext(Dispatchers.IO) { deleteTranscript(id) }
        return removed
    }

    suspend fun revert(sessionId: String, messageId: String) =
        withContext(Dispatchers.IO) { revertSession(sessionId) }

    override suspend fun pendingQuestions(sessionId: String?) =
        withContext(Dispatchers.IO) { readPendingQuestions() }

    override suspend fun providerAuthMethods() = unsupported("provider auth methods")

    override suspend fun rejectQuestion(sessionId: String, requestId: String) =
        withContext(Dispatchers.IO) { dismissQuestion(requestId) }

    override suspend fun removeMcpAuth(name: String) = withContext(Dispatchers.IO) { clearMcpAuth(name) }

    override suspend fun removeProviderAuth(providerId: String) = unsupported("provider authentication removal")

    override suspend fun searchText(pattern: String, directory: String?) =
        withContext(Dispatchers.IO) { grepFiles(pattern, directory) }

    /**
     * The directory falls back to the session's directory, then to /workspace. The diff is
     * requested in unified form with 3 context lines.
     */
    override suspend fun sessionDiff(sessionId: String, directory: String?, messageId: String?) =
        vcsDiff(
            directory ?: (synchronized(lock) { sessions[sessionId]?.session?.directory } ?: "/workspace"),
            "unified",
            3
        )

    override suspend fun setProviderApiKey(providerId: String, key: String, metadata: Map<String, String>) =
        unsupported("provider API authentication")

    override suspend fun skills() = withContext(Dispatchers.IO) { readSkills() }

    override suspend fun summarizeSession(sessionId: String, providerId: String, modelId: String) =
        unsupported("session summarization")

    override suspend fun fileStatus(directory: String?) =
        withContext(Dispatchers.IO) { collectFileStatus(directory) }

    override suspend fun updateConfig(config: JsonObject) = unsupported("config update")

    override suspend fun listFiles(path: String, directory: String?) =
        withContext(Dispatchers.IO) { collectFiles(path, directory) }

    /**
     * format is accepted here, but only the directory and context reach ReadOutputTask.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun vcsDiff(directory: String, format: String, context: Int?) =
        withContext(Dispatchers.IO, ReadOutputTask(this, directory, context, null) as suspend CoroutineScope.() -> List<OpenCodeFileChange>)

    @Suppress("UNCHECKED_CAST")
    override suspend fun vcsInfo(directory: String) =
        withContext(Dispatchers.IO, GitBranchTask(this, directory, null) as suspend CoroutineScope.() -> OpenCodeVcsInfo)

    override suspend fun vcsStatus(directory: String) = withContext(Dispatchers.IO) { gitStatus(directory) }

    override suspend fun readFile(path: String, directory: String?) =
        withContext(Dispatchers.IO) { loadFile(path, directory) }

    override suspend fun disconnect() = Unit

    suspend fun sessionDirectories(): List<ProjectEntry> {
        val directories = synchronized(lock) { sessions.values.mapNotNull { it.session.directory } }
        val known = withContext(Dispatchers.IO) { listProjectDirectories() }
        // Session directories come first, then known project directories. distinct drops exact
        // duplicates only, so /a and /a/ stay separate entries.
        return (directories + known).distinct().map { path ->
            val trimmed = path.trimEnd('/')
            // The label is the last path segment after trailing slashes are trimmed, so
            // /workspace/app/ gives app. For / the segment is empty, so the full path is used.
            var label = trimmed.substringAfterLast('/', trimmed)
            if (label.isBlank()) {
                label = path
            }
            ProjectEntry(path, label, path)
        }
    }

    /** Reads, lists and searches the guest's files on the device. */
    private val files = GuestFiles(host.dir) { File(host.dir, "environment/rootfs") }

    private fun stored(id: String) = synchronized(lock) { sessions[id] } ?: error("Claude Code session not found")

    /** A command runs as a turn whose prompt is the slash command. */
    private fun executeCommand(sessionId: String, arguments: List<String>) {
        val stored = stored(sessionId)
        val text = arguments.joinToString(" ").let { if (it.startsWith("/")) it else "/$it" }
        host.runTurn(sessionId, stored.session.directory ?: "/workspace", text, stored.model, stored.variant, stored.permissionMode, host.fetchSession(sessionId) != null)
    }

    private suspend fun submitAnswer(sessionId: String, questionId: String, answer: String, comment: String) {
        PendingQuestionResolver(this, questionId, listOf(listOf(answer))).resolve()
    }

    private fun submitPermissionReply(permissionId: String, reply: PermissionChoice, remember: Boolean): Boolean {
        if (host.questionStore.pending().none { it.id == permissionId }) return false
        val allow = reply != PermissionChoice.REJECT
        host.questionStore.writeReply(
            permissionId,
            PermissionReply(if (allow) "allow" else "deny", reply == PermissionChoice.ALWAYS || remember, if (allow) null else "The user declined"),
        )
        return true
    }

    /** Without a title from the prompt, the session takes the one its transcript gives. */
    private suspend fun refineTitle(sessionId: String, request: PromptRequest, title: String?) {
        if (title != null) return
        @Suppress("UNCHECKED_CAST")
        val summary = withContext(Dispatchers.IO, SessionLookupTask2(this, sessionId, null) as suspend CoroutineScope.() -> TranscriptSummary?) ?: return
        if (summary.title != "Claude Code") updateSession(sessionId, summary.title)
    }

    private fun runPrompt(sessionId: String, stored: StoredSession, request: PromptRequest, model: String, variant: String?) {
        val text = promptWith(host.dir, sessionId, System.currentTimeMillis(), request.text, request.attachments)
        host.runTurn(sessionId, stored.session.directory ?: "/workspace", text, model, variant, stored.permissionMode, host.fetchSession(sessionId) != null)
    }

    private fun announceImportedSessions(imported: List<OpenCodeSession>) {
        imported.forEach { host.events.tryEmit(OpenCodeEvent.SessionCreated(it)) }
    }

    private fun stopSession(id: String) {
        host.processes[id]?.let(CommandRunner::destroyProcess)
    }

    private fun runShell(command: String): String =
        host.runCommand(120, lastSessionDirectory(), command) ?: error("Claude Code could not run: $command")

    /** The user's own slash commands: ~/.claude/commands/<name>.md in the guest. */
    private fun readCommands(): List<OpenCodeCommand> =
        File(host.transcriptStore.baseDir, "commands").listFiles { f -> f.extension == "md" }.orEmpty().sortedBy { it.name }.map {
            OpenCodeCommand(it.nameWithoutExtension, it.readLines().firstOrNull { line -> line.isNotBlank() && !line.startsWith("---") })
        }

    private fun readCachedMessages(id: String): List<OpenCodeMessage> = host.recent[id].orEmpty()

    private fun searchFiles(query: String, directory: String?, limit: Int?) = files.searchFiles(directory, query, limit)

    private fun checkInstallation(): InstallState =
        (host.version()?.let { InstallState.Installed(it) } ?: InstallState.Failed(settings.unknownError())).also { mutableModels.value = it }

    private fun probeHealth(): OpenCodeHealth = host.version()?.let { OpenCodeHealth(true, it) } ?: OpenCodeHealth(false, "")

    /** The transcript's messages; a session without one shows what this run of the app saw. */
    private fun readMessages(id: String, stored: StoredSession?): List<OpenCodeMessage> =
        host.transcriptMessages(id, stored?.model).ifEmpty { readCachedMessages(id) }

    /** The MCP servers `claude mcp add` stored in ~/.claude.json, for the user and for each project. */
    private fun readMcpServers(): List<McpServer> {
        val config = runCatching { mutableStates.parseToJsonElement(File(host.transcriptStore.baseDir.parentFile, ".claude.json").readText()).jsonObject }
            .getOrNull() ?: return emptyList()
        val scopes = listOfNotNull(config["mcpServers"] as? JsonObject) +
            (config["projects"] as? JsonObject)?.values.orEmpty().mapNotNull { ((it as? JsonObject)?.get("mcpServers") as? JsonObject) }
        return scopes.flatMap { it.entries }.distinctBy { it.key }.map { (name, value) ->
            val server = value as? JsonObject ?: JsonObject(emptyMap())
            val url = optString(server, "url")
            val command = optString(server, "command")?.let { c ->
                (listOf(c) + (server["args"] as? kotlinx.serialization.json.JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }).joinToString(" ")
            }
            McpServer(name, null, if (url != null) "remote" else "local", command, url)
        }
    }

    private fun deleteTranscript(id: String) {
        File(host.transcriptStore.baseDir, "projects").listFiles().orEmpty().forEach { File(it, "$id.jsonl").delete() }
    }

    private fun revertSession(id: String): Unit = unsupported("revert")

    private fun readPendingQuestions(): List<QuestionRequest> =
        host.questionStore.pending().filter { it.type == "question" }.mapNotNull {
            host.questionStore.toQuestionRequest(QuestionRecord(it.id, it.sessionId, QuestionKind.QUESTION, it.toolName, it.input.toString(), it.title, it.toolUseId))
        }

    private fun dismissQuestion(requestId: String): Boolean {
        if (host.questionStore.pending().none { it.id == requestId }) return false
        host.questionStore.writeReply(requestId, PermissionReply("deny", false, "The user dismissed the question"))
        return true
    }

    private suspend fun clearMcpAuth(name: String): Boolean = ClaudeMcpLogoutJob(host, ::lastSessionDirectory, name).run().removed

    private fun grepFiles(pattern: String, directory: String?) = files.searchText(pattern, directory)

    private fun gitStatus(directory: String?): List<OpenCodeFileChange> {
        val status = host.runCommand(60, directory, "git status --porcelain=v1") ?: return emptyList()
        val counts = host.runCommand(60, directory, "git --no-pager diff --numstat HEAD").orEmpty().lines()
            .mapNotNull(TextUtil::parseNumstatLine).toMap()
        return status.lines().filter { it.length > 3 }.map { parseGitStatusLine(it, counts) }
    }

    /** The user's skills: ~/.claude/skills/<name>/SKILL.md in the guest, described by its front matter. */
    private fun readSkills(): List<OpenCodeSkill> =
        File(host.transcriptStore.baseDir, "skills").listFiles().orEmpty().map { File(it, "SKILL.md") }.filter { it.isFile }.map { file ->
            val description = readFrontMatter(file)["description"]
            OpenCodeSkill(file.parentFile.name, description, "/root/.claude/skills/${file.parentFile.name}/SKILL.md")
        }

    private fun collectFileStatus(directory: String?) = gitStatus(directory ?: lastSessionDirectory())

    private fun collectFiles(path: String, directory: String?) = files.listFiles(path, directory)

    private fun loadFile(path: String, directory: String?) = files.readFile(path, directory)

    /** The directories of the user's Claude Code transcripts. */
    private fun listProjectDirectories(): List<String> =
        File(host.transcriptStore.baseDir, "projects").listFiles().orEmpty().flatMap { dir ->
            dir.listFiles { f -> f.extension == "jsonl" }.orEmpty().take(1)
        }.mapNotNull { host.transcriptStore.summarize(0, it, null)?.directory }

    private companion object {
        /**
         * Returns the string content of a primitive, or null for absent keys, JSON null, objects
         * and arrays.
         */
        fun optString(
            value: JsonObject,
            key: String
        ): String? = (value[key] as? JsonPrimitive)?.contentOrNull

        /**
         * Fills in the stored session's model on assistant messages that carry none, and keeps
         * other messages and any existing model as they are. Without a stored session the list is
         * returned untouched.
         */
        fun withDefaultModel(
            stored: StoredSession?,
            messages: List<OpenCodeMessage>
        ): List<OpenCodeMessage> {
            val model = stored?.model ?: return messages
            return messages.map {
                if (it.info.role == "assistant" && it.info.model == null) {
                    it.copy(info = it.info.copy(model = OpenCodeModelReference(providerId = "claude-code", modelId = model)))
                } else {
                    it
                }
            }
        }
    }
}
