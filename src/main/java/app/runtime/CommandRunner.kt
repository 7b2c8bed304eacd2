/*
 * The Antigravity service behind AntigravityBackend: it keeps the app's record of every chat
 * (<root>/antigravity/sessions.json) and its messages (<root>/antigravity/messages/<id>.json),
 * runs the agy CLI and shell commands in the Linux guest through proot, and publishes what
 * happens on one event flow. A turn is one agy run (RunAgentTurn); agy itself keeps the
 * conversation, the app keeps what was shown. File reads and searches work on the device's copy
 * of the guest's files (GuestFiles).
 */
package app.runtime

import app.settings2.parseVcsInfo
import com.dalvaro.andcode.core.api.OpenCodeEvent
import com.dalvaro.andcode.core.api.OpenCodeHealth
import com.dalvaro.andcode.core.api.OpenCodeMessage
import com.dalvaro.andcode.core.api.OpenCodePart
import com.dalvaro.andcode.core.api.OpenCodeSession
import com.dalvaro.andcode.core.api.OpenCodeTime
import com.dalvaro.andcode.core.api.OpenCodeVcsInfo
import com.dalvaro.andcode.core.api.PromptAttachment
import com.dalvaro.andcode.core.api.PromptRequest
import java.io.File
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement

class CommandRunner(
    val rootDir: File,
    /** The installed Linux environment, or null while none is installed. */
    val profileProvider: () -> ProotProfile?,
    private val proxy: () -> Map<String, String> = { emptyMap() },
) {
    /** Logs and the proot temp dir live next to the sessions, under the same root. */
    val filesDir: File get() = rootDir
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    val events = MutableSharedFlow<OpenCodeEvent>(extraBufferCapacity = 1024)
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val sessionsFile = File(rootDir, "antigravity/sessions.json")
    val records: MutableMap<String, SessionRecord> = Collections.synchronizedMap(LinkedHashMap(readRecords()))
    /** One lock per chat, so that two turns of a chat never run at once. */
    val locks = ConcurrentHashMap<String, ReentrantLock>()
    /** The agy process of each chat's running turn. */
    val processes = ConcurrentHashMap<String, Process>()
    /** Chats with a turn in flight; abort takes a chat out before stopping its process. */
    val activeSessions = ActiveSessions()

    class ActiveSessions {
        val ids: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    fun proxyEnvironment(): Map<String, String> = proxy()

    /** agy is installed when the guest has its binary. */
    fun isInstalled(): Boolean = profileProvider()?.let { File(it.rootfs, AGY_PATH.removePrefix("/")).isFile } == true

    /** The guest's root, where agy keeps its configuration; null while nothing is installed. */
    fun installRoot(): File? = profileProvider()?.rootfs?.takeIf { it.isDirectory }

    fun getMcpConfigFile(): File? = installRoot()?.let { McpConfigStore.file(it) }

    private fun readRecords(): Map<String, SessionRecord> = runCatching {
        json.decodeFromString(ListSerializer(SessionRecord.serializer()), sessionsFile.readText()).associateBy { it.id }
    }.getOrDefault(emptyMap())

    fun saveSessions() = synchronized(sessionsFile) {
        val list = synchronized(records) { records.values.toList() }
        sessionsFile.parentFile?.mkdirs()
        sessionsFile.writeText(json.encodeToString(ListSerializer(SessionRecord.serializer()), list))
    }

    fun findRecord(id: String): SessionRecord? = records[id]

    fun createRecord(id: String, directory: String?, title: String?) {
        val now = System.currentTimeMillis()
        records[id] = SessionRecord(id, null, directory ?: "/workspace", title, createdAt = now, updatedAt = now)
        saveSessions()
    }

    /** Re-reads the records from disk, dropping in-memory changes that were never saved. */
    fun reloadRecords() {
        val loaded = readRecords()
        synchronized(records) {
            records.clear()
            records.putAll(loaded)
        }
    }

    fun loadRecord(id: String): SessionRecord? = readRecords()[id]?.also { records[id] = it }

    fun reloadRecord(id: String): SessionRecord? = loadRecord(id)

    /** The record with the chat's messages. */
    fun loadSessionDetails(id: String): Pair<SessionRecord, List<OpenCodeMessage>>? =
        findRecord(id)?.let { it to loadMessages(id) }

    /** One field of the stored record, by its JSON name. */
    fun loadSessionMetadata(id: String, field: String): Any? =
        findRecord(id)?.let { (json.encodeToJsonElement(it) as JsonObject)[field] }

    /** Takes up an agy conversation the app has no record of, under its own id. */
    fun attachSession(key: String, title: String) {
        if (records.containsKey(key)) return
        val now = System.currentTimeMillis()
        records[key] = SessionRecord(key, key, "/workspace", title, createdAt = now, updatedAt = now)
        saveSessions()
    }

    /** Whether the chat's turn is still running; a turn goes on when the chat is left. */
    fun runInBackground(id: String): Boolean = activeSessions.ids.contains(id)

    private fun update(id: String, change: (SessionRecord) -> SessionRecord): SessionRecord? {
        val updated = synchronized(records) { records[id]?.let(change)?.also { records[id] = it } } ?: return null
        saveSessions()
        events.tryEmit(OpenCodeEvent.SessionUpdated(updated.toSession()))
        return updated
    }

    fun setTitleIfMissing(id: String, title: String) {
        update(id) { if (it.title == null) it.copy(title = title, updatedAt = System.currentTimeMillis()) else it }
    }

    fun applyRename(id: String, title: String, directory: String?, workspace: String?) {
        update(id) { it.copy(title = title, updatedAt = System.currentTimeMillis()) }
    }

    fun updateProviderFields(id: String, providerId: String?, modelId: String?) {
        update(id) { it.copy(providerId = providerId, modelId = modelId) }
    }

    /** Tells listeners that the chat's title is set after its first prompt. */
    fun announcePrompt(id: String, request: PromptRequest) {
        findRecord(id)?.let { events.tryEmit(OpenCodeEvent.SessionUpdated(it.toSession())) }
    }

    fun SessionRecord.toSession() = OpenCodeSession(
        id = id,
        directory = directory,
        title = title ?: "Antigravity",
        time = OpenCodeTime(created = createdAt, updated = updatedAt, archived = archivedAt),
    )

    /**
     * Runs one turn of the chat with agy and waits for its end. The chat counts as active until
     * the turn ends or abort stops it.
     */
    suspend fun sendPrompt(
        id: String,
        directory: String,
        text: String,
        conversationId: String?,
        providerId: String?,
        modelId: String?,
        permission: PermissionMode,
        attachments: List<PromptAttachment>,
    ): Result<Any> = withContext(Dispatchers.IO) {
        activeSessions.ids.add(id)
        RunAgentTurn(
            this@CommandRunner, directory, id, conversationId, text, attachments,
            providerId ?: "antigravity", modelId ?: "default", AgentConfig(permission.args),
        ).invoke(this)
    }

    fun abort(id: String) {
        activeSessions.ids.remove(id)
        processes[id]?.let(::destroyProcess)
    }

    fun loadMessages(id: String): List<OpenCodeMessage> = runCatching {
        json.decodeFromString(ListSerializer(OpenCodeMessage.serializer()), messagesFile(id).readText())
    }.getOrDefault(emptyList())

    private fun messagesFile(id: String) = File(rootDir, "antigravity/messages/$id.json")

    private fun editMessages(id: String, change: (MutableList<OpenCodeMessage>) -> Unit) = synchronized(this) {
        val messages = loadMessages(id).toMutableList()
        change(messages)
        messagesFile(id).apply { parentFile?.mkdirs() }
            .writeText(json.encodeToString(ListSerializer(OpenCodeMessage.serializer()), messages))
    }

    /** Replaces a message with the same id, or appends it. */
    private fun storeMessage(sessionId: String, message: OpenCodeMessage) = editMessages(sessionId) { list ->
        val index = list.indexOfFirst { it.info.id == message.info.id }
        if (index >= 0) list[index] = message else list.add(message)
    }

    /** Stores a message and tells listeners about it and each of its parts. */
    fun emitMessage(sessionId: String, message: OpenCodeMessage, providerId: String) {
        val stored = if (message.info.providerId == null) message.copy(info = message.info.copy(providerId = providerId)) else message
        storeMessage(sessionId, stored)
        events.tryEmit(OpenCodeEvent.MessageUpdated(stored.info))
        stored.parts.forEach { events.tryEmit(OpenCodeEvent.MessagePartUpdated(it)) }
    }

    /** Stores a part in its message; a part of a message not stored yet waits for the message. */
    fun updatePart(part: OpenCodePart) = editMessages(part.sessionId) { list ->
        val index = list.indexOfFirst { it.info.id == part.messageId }
        if (index < 0) return@editMessages
        val parts = list[index].parts.toMutableList()
        val at = parts.indexOfFirst { it.id == part.id }
        if (at >= 0) parts[at] = part else parts.add(part)
        list[index] = list[index].copy(parts = parts)
    }

    /** Runs agy with [args] in the guest's /workspace; its output, or null when it failed. */
    fun runAgy(args: List<String>, timeoutSeconds: Long): String? {
        val profile = profileProvider() ?: return null
        val workspace = File(rootDir, "workspace").apply { mkdirs() }
        return run(ProotCommands.buildCommand(profile, workspace.absolutePath, listOf(AGY_PATH) + args, "/workspace"), profile, timeoutSeconds)
    }

    /** Runs a shell command in a guest directory; its output, or null when it failed. */
    fun runShell(directory: String?, command: String, timeoutSeconds: Long = 60): String? {
        val profile = profileProvider() ?: return null
        val workspace = File(rootDir, "workspace").apply { mkdirs() }
        val script = "cd -- " + ProotCommands.shellQuote(directory ?: "/workspace") + " || exit 1\n" + command
        return run(ProotCommands.buildCommand(profile, workspace.absolutePath, listOf("/bin/sh", "-c", script), "/workspace"), profile, timeoutSeconds)
    }

    private fun run(command: List<String>, profile: ProotProfile, timeoutSeconds: Long): String? {
        val builder = ProcessRunner.configure(ProcessBuilder(command).directory(rootDir))
            .redirectError(ProcessBuilder.Redirect.appendTo(File(rootDir, "logs/agy-stderr.log").apply { parentFile?.mkdirs() }))
        builder.environment().putAll(ProotCommands.environment(profile, File(rootDir, "proot-tmp").apply { mkdirs() }, "/root") + proxyEnvironment())
        val process = builder.start()
        val output = ProcessRunner.readOutput(process, timeoutSeconds * 1000)
        if (output == null || !process.waitFor(5, TimeUnit.SECONDS)) {
            destroyProcess(process)
            return null
        }
        return output.takeIf { process.exitValue() == 0 }
    }

    fun checkHealth(): Result<OpenCodeHealth> = runCatching {
        check(isInstalled()) { "Antigravity is not installed" }
        val version = runAgy(listOf("--version"), 30)?.trim() ?: error("agy did not report a version")
        OpenCodeHealth(true, version)
    }

    /** The agy version when it answers, else null. */
    fun pingAgent(): String? = checkHealth().getOrNull()?.version

    /** The models agy offers (`agy models`), as accounts of the provider catalog. */
    fun loadAccounts(): List<ProviderModel> {
        val profile = profileProvider() ?: return emptyList()
        val models = CliProbe(this, profile, File(rootDir, "workspace").apply { mkdirs() }, 0).invoke() as List<*>
        return models.map { ProviderModel(it as String, null) }
    }

    fun disconnectServer(name: String): Boolean {
        val root = installRoot() ?: return false
        val servers = McpConfigStore.read(root).toMutableMap()
        if (servers.remove(name) == null) return false
        McpConfigStore.write(root, servers)
        return true
    }

    fun loadVcsInfo(directory: String?): OpenCodeVcsInfo {
        val output = runShell(directory, "git rev-parse --abbrev-ref HEAD && { git symbolic-ref --quiet refs/remotes/origin/HEAD || echo; }")
            ?: error("$directory is not a git repository")
        return parseVcsInfo(output)
    }

    fun loadVcsStatus(directory: String?): List<com.dalvaro.andcode.core.api.OpenCodeFileChange> {
        val status = runShell(directory, "git status --porcelain=v1") ?: return emptyList()
        val counts = runShell(directory, "git --no-pager diff --numstat HEAD").orEmpty().lines()
            .mapNotNull(TextUtil::parseNumstatLine).toMap()
        return status.lines().filter { it.length > 3 }.map { parseGitStatusLine(it, counts) }
    }

    /** Reads, lists and searches the guest's files on the device. */
    val files = GuestFiles(rootDir) { profileProvider()?.rootfs ?: File(rootDir, "environment/rootfs") }

    fun readFile(path: String, directory: String?) = files.readFile(path, directory)

    fun listFiles(path: String, directory: String?) = files.listFiles(path, directory)

    fun searchFiles(directory: String?, query: String, limit: Int?) = files.searchFiles(directory, query, limit)

    fun searchTextInternal(pattern: String, directory: String?) = files.searchText(pattern, directory)

    companion object {
        const val AGY_PATH = "/usr/local/bin/agy"

        /** Stops a process and what it started. */
        @JvmStatic
        fun destroyProcess(process: Process) {
            process.descendants().forEach { it.destroyForcibly() }
            process.destroyForcibly()
        }

        @JvmStatic
        fun readSetting(runner: CommandRunner, directory: String?, command: String): String? = runner.runShell(directory, command)

        /** Output of a shell command in the chat's directory. */
        @JvmStatic
        fun output(runner: CommandRunner, sessionId: String, command: String): String? =
            runner.runShell(runner.findRecord(sessionId)?.directory, command)

        /**
         * Stores one part of a chat's message with the input it ran on (the part's state gets
         * the input and the time it was stored) and tells listeners about it.
         */
        @JvmStatic
        suspend fun uploadPart(runner: CommandRunner, sessionId: String, part: OpenCodePart, input: String) = withContext(Dispatchers.IO) {
            val state = part.state.orEmpty() + mapOf(
                "input" to JsonPrimitive(input),
                "time" to JsonObject(mapOf("start" to JsonPrimitive(System.currentTimeMillis()))),
            )
            val stored = part.copy(sessionId = sessionId, state = state)
            runner.updatePart(stored)
            runner.events.tryEmit(OpenCodeEvent.MessagePartUpdated(stored))
            Unit
        }

        /** Stores a finished message of the chat under the agent that wrote it. */
        @JvmStatic
        fun recordMessage(runner: CommandRunner, sessionId: String, message: OpenCodeMessage, agent: String) {
            runner.storeMessage(sessionId, message)
            runner.events.tryEmit(OpenCodeEvent.MessageUpdated(message.info))
        }
    }
}

/** How an agy turn is run: the arguments added to every run of it. */
data class AgentConfig(val extraArgs: List<String>)

/** An Antigravity account's model, as agy lists it. */
class ProviderModel(val id: String, @JvmField val displayName: String?)
