/*
 * The Claude Code CLI behind ClaudeCodeProvider. It runs /usr/bin/claude and shell commands in
 * the Linux guest through proot. A prompt is one `claude -p` run in stream-json mode: the app
 * writes the user message to its stdin and reads its stdout, where assistant and tool-result
 * lines become OpenCode messages and events, and can_use_tool control requests (permissions and
 * AskUserQuestion) wait in the question store until the user answers. Claude keeps each session's
 * transcript under the guest's ~/.claude/projects, which is where history and imports come from.
 */
package app.runtime

import app.install.InstallProgress
import com.dalvaro.andcode.core.api.OpenCodeEvent
import com.dalvaro.andcode.core.api.OpenCodeMessage
import com.dalvaro.andcode.core.api.OpenCodeMessageInfo
import com.dalvaro.andcode.core.api.OpenCodeModelReference
import com.dalvaro.andcode.core.api.OpenCodePart
import com.dalvaro.andcode.core.api.OpenCodeTime
import com.dalvaro.andcode.core.api.PermissionRequest
import java.io.File
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * The CLI's stdout is read line by line as JSON objects on the calling thread; events go out
 * through the events flow, and the messages of running turns are mirrored in recent. The Claude
 * session id is the app's session id, so transcripts are always looked up as <sessionId>.jsonl.
 */
class SessionRepository(
    /** The runtime root: environment/rootfs, workspace and the app's session files live here. */
    val dir: File,
    /** The installed Linux environment, or null while none is installed. */
    private val profileProvider: () -> ProotProfile?,
    private val proxy: () -> Map<String, String> = { emptyMap() },
) {
    // ignoreUnknownKeys lets CLI lines and snapshot files carry fields the app does not model;
    // encodeDefaults writes every field of the snapshot.
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    // Every emit here is tryEmit, which never suspends: once 1024 events wait for slow collectors,
    // further events are dropped rather than blocking the reading thread.
    val events = MutableSharedFlow<OpenCodeEvent>(extraBufferCapacity = 1024)
    val status = MutableStateFlow<InitialState>(InitialState.IDLE)
    val questionStore = QuestionStore(File(dir, "claude-questions"), json)
    // Must stay declared before modelCatalog, whose stateFile initializer reads
    // transcriptStore.baseDir while the repository is being constructed.
    val transcriptStore = TranscriptStore()
    val modelCatalog = ModelCatalog()
    /** Each model id with the full model name the CLI resolves it to. */
    val resolvedModelNames = MutableStateFlow<Map<String, String>>(emptyMap())
    /** Sign-in and system-prompt presets (ClaudeCodeActions). */
    val management by lazy { ClaudeCodeManagement(this) }
    /** The claude process of each session's running turn. */
    val processes = ConcurrentHashMap<String, Process>()
    /** The latest messages of each session's turns in this run of the app. */
    val recent = ConcurrentHashMap<String, List<OpenCodeMessage>>()

    // Without an installed profile, paths still resolve under dir/environment/rootfs, so
    // transcript and credential lookups return nothing instead of failing.
    private fun rootfs(): File = profileProvider()?.rootfs ?: File(dir, "environment/rootfs")

    /** A process running [script] with /bin/sh in the guest directory [directory]. */
    fun shell(directory: String?, script: String): ProcessBuilder {
        // Throws when no environment is installed, so every command helper below fails before
        // starting a process.
        val profile = profileProvider() ?: error("Linux environment is not installed")
        val workspace = File(dir, "workspace").apply { mkdirs() }
        // A null directory means /workspace; `|| exit 1` stops the script from running in the
        // wrong directory when the cd fails.
        val full = "cd -- " + ProotCommands.shellQuote(directory ?: "/workspace") + " || exit 1\n" + script
        // The host directory dir/workspace is passed to ProotCommands.buildCommand together with
        // the guest path /workspace; the host process itself starts in dir.
        val builder = ProcessBuilder(ProotCommands.buildCommand(profile, workspace.absolutePath, listOf("/bin/sh", "-c", full), "/workspace"))
            .directory(dir)
        // proxy() is added last, so its entries replace any variable of the same name from the
        // proot environment.
        builder.environment().putAll(ProotCommands.environment(profile, File(dir, "proot-tmp").apply { mkdirs() }, "/root") + proxy())
        return builder
    }

    // exec replaces the guest shell with claude, so the started process carries claude's stdin and
    // stdout directly; stderr is appended to a log so stdout holds only stream-json lines.
    private fun claude(directory: String?, args: List<String>): ProcessBuilder =
        shell(directory, "exec " + (listOf(CLAUDE_PATH) + args).joinToString(" ") { ProotCommands.shellQuote(it) })
            .redirectError(ProcessBuilder.Redirect.appendTo(File(dir, "logs/claude-stderr.log").apply { parentFile?.mkdirs() }))

    /** Output of a shell command in the guest, or null when it failed or ran out of time. */
    fun runCommand(timeoutSeconds: Long, directory: String?, command: String): String? {
        // stderr is discarded, so the returned text is stdout only; callers that want errors in it
        // merge them with 2>&1.
        val process = ProcessRunner.configure(shell(directory, command)).redirectError(ProcessBuilder.Redirect.to(File("/dev/null"))).start()
        val output = ProcessRunner.readOutput(process, timeoutSeconds * 1000)
        // Both a read timeout and a process that has not exited within 5 s after its output ended
        // count as failure, and the process is destroyed.
        if (output == null || !process.waitFor(5, TimeUnit.SECONDS)) {
            CommandRunner.destroyProcess(process)
            return null
        }
        // A nonzero exit yields null even when output was read.
        return output.takeIf { process.exitValue() == 0 }
    }

    fun install(progress: InstallProgress) {
        progress.update("npm install -g @anthropic-ai/claude-code")
        // 1800 s allows thirty minutes for the npm download; a timeout or nonzero exit both become
        // the thrown error.
        runCommand(1800, "/", "npm install -g @anthropic-ai/claude-code 2>&1") ?: error("Claude Code could not be installed")
    }

    fun uninstall() {
        runCommand(600, "/", "npm uninstall -g @anthropic-ai/claude-code 2>&1") ?: error("Claude Code could not be uninstalled")
    }

    // Keeps only the first word of the trimmed output, e.g. "1.2.3 (suffix)" gives "1.2.3"; blank
    // output gives null.
    fun version(): String? = runCommand(60, null, "$CLAUDE_PATH --version")?.trim()?.substringBefore(' ')?.takeIf { it.isNotEmpty() }

    /** The transcript summary of a session Claude Code knows, or null. */
    fun fetchSession(id: String): TranscriptSummary? =
        File(transcriptStore.baseDir, "projects").listFiles().orEmpty().map { File(it, "$id.jsonl") }.firstOrNull { it.isFile }
            ?.let { transcriptStore.summarize(System.currentTimeMillis(), it, null) }

    /** Claude Code's transcripts in the guest: ~/.claude/projects/<project key>/<session id>.jsonl. */
    inner class TranscriptStore {
        /**
         * A getter, so the path follows the current profile's rootfs on every use instead of the
         * one at construction.
         */
        val baseDir: File get() = File(rootfs(), "root/.claude")
        /** Transcripts written in the last five seconds may still be growing and are left alone. */
        val minAge = 5_000L

        fun projectDir(key: String) = File(baseDir, "projects/$key")

        /**
         * A copy of the sessions whose turn has a running process at this moment.
         */
        fun activeIds(): Set<String> = processes.keys.toSet()

        fun nowMillis() = System.currentTimeMillis()

        /**
         * Lines that are not valid JSON or not objects are dropped, so a half-written last line
         * does not fail the read.
         */
        fun entries(file: File): List<JsonObject> = file.readLines().mapNotNull { line ->
            runCatching { json.parseToJsonElement(line).jsonObject }.getOrNull()
        }

        fun summarize(now: Long, file: File, key: String?): TranscriptSummary? {
            // Only user and assistant entries count; a transcript without any gives no summary.
            val entries = entries(file).filter { it.text("type") == "user" || it.text("type") == "assistant" }
            val first = entries.firstOrNull() ?: return null
            // The prompt is the first user entry with nonblank text, so tool-result entries and
            // text made only of blocks starting with "<" are skipped.
            val prompt = entries.firstNotNullOfOrNull { e -> e.takeIf { it.text("type") == "user" }?.let { messageText(it) }?.takeIf { it.isNotBlank() } }
            return TranscriptSummary(
                id = first.text("sessionId") ?: file.nameWithoutExtension,
                directory = first.text("cwd"),
                title = prompt?.lineSequence()?.first()?.trim()?.take(40) ?: "Claude Code",
                created = first.text("timestamp")?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: file.lastModified(),
                updatedAt = file.lastModified(),
                entrypoint = first.text("entrypoint"),
            )
        }
    }

    /**
     * The models Claude Code offers, as it lists them over its control protocol. The last list is
     * kept in claude-models.json and serves until the sign-in (the credentials file) changes.
     */
    inner class ModelCatalog {
        val models = MutableStateFlow<List<ClaudeModel>>(emptyList())
        private val snapshotFile = File(dir, "claude-models.json")
        /** The sign-in's credentials file, whose change time FileTimestampTask (kind 0) reads. */
        @JvmField val stateFile = File(transcriptStore.baseDir, ".credentials.json")
        /** Set (FileTimestampTask kind 1) when the sign-in has changed: the list is read again. */
        @JvmField val flag = AtomicBoolean()

        private fun credentialsModifiedAt(): Long? = FileTimestampTask(this, 0).invoke() as Long?

        suspend fun refresh(force: Boolean) {
            // With no force, no sign-in change and a list already in memory, nothing is read.
            if (!force && !flag.get() && models.value.isNotEmpty()) return
            // getAndSet clears the flag; when it was set, the snapshot is skipped and the list is
            // fetched from the CLI.
            if (!force && !flag.getAndSet(false)) {
                val snapshot = runCatching { json.decodeFromString(ClaudeModelCatalogSnapshot.serializer(), snapshotFile.readText()) }.getOrNull()
                // The snapshot serves only if it is non-empty and was written under the same
                // credentials time; after a new sign-in the times differ and a live listing
                // follows.
                if (snapshot != null && snapshot.models.isNotEmpty() && snapshot.credentialsModifiedAtMillis == credentialsModifiedAt()) {
                    models.value = snapshot.models
                    resolvedModelNames.value = snapshot.models.mapNotNull { m -> m.fullName?.let { m.id to it } }.toMap()
                    return
                }
            }
            // Any outcome other than ModelList leaves the current list and the snapshot untouched.
            val outcome = withContext(Dispatchers.IO) { listModels() } as? ModelList ?: return
            // Each listed item is parsed as a JSON object; items that fail to parse are dropped.
            val entries = outcome.models.mapNotNull { runCatching { json.parseToJsonElement(it as String).jsonObject }.getOrNull() }
            // Items without "value" are skipped, and displayName falls back to value, e.g.
            // {"value":"opus"} becomes id "opus", name "opus", no full name.
            models.value = entries.mapNotNull { e ->
                ClaudeModel(e.text("value") ?: return@mapNotNull null, e.text("displayName") ?: e.text("value")!!, e.text("resolvedModel"))
            }
            resolvedModelNames.value = models.value.mapNotNull { m -> m.fullName?.let { m.id to it } }.toMap()
            // The snapshot stores the save time, the list and the credentials time; a failed write
            // is ignored and the list stays in memory.
            runCatching { snapshotFile.writeText(json.encodeToString(ClaudeModelCatalogSnapshot.serializer(), ClaudeModelCatalogSnapshot(System.currentTimeMillis(), models.value, credentialsModifiedAt()))) }
        }

        private fun listModels(): PollState {
            val process = claude(null, listOf("-p", "--input-format", "stream-json", "--output-format", "stream-json", "--verbose")).start()
            val writer = process.outputStream.bufferedWriter()
            val reader = process.inputStream.bufferedReader()
            // Writes are serialised on the writer, so lines sent from different threads never
            // interleave on claude's stdin.
            val send = { line: String -> synchronized(writer) { writer.write(line + "\n"); writer.flush() } }
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            return try {
                // The initialize control request is written before the client starts reading the
                // replies.
                send("{\"type\":\"control_request\",\"request_id\":\"init-1\",\"request\":{\"subtype\":\"initialize\"}}")
                // The last argument closes claude's stdin, which the client can call when it has
                // what it needs.
                ModelListClient(json).awaitModelList(scope, reader::readLine, send) { runCatching { writer.close() } }
            } finally {
                // Runs on success, failure and exception alike, so no listing process outlives
                // this call.
                CommandRunner.destroyProcess(process)
            }
        }
    }

    /**
     * Runs one turn of a session with claude in stream-json mode and returns when it ends. The
     * session's first turn creates the Claude session under [sessionId]; later turns resume it.
     */
    fun runTurn(sessionId: String, directory: String, text: String, model: String, variant: String?, permissionMode: String, resume: Boolean) {
        // --permission-prompt-tool stdio makes tool permission checks arrive as control_request
        // lines on stdout, which read() passes to ask().
        val args = mutableListOf(
            "-p", "--input-format", "stream-json", "--output-format", "stream-json", "--verbose",
            "--permission-prompt-tool", "stdio", "--permission-mode", permissionMode, "--model", model,
        )
        // The first turn names the Claude session after the app's id, so its transcript is
        // <sessionId>.jsonl; later turns must resume that id.
        if (resume) args += listOf("--resume", sessionId) else args += listOf("--session-id", sessionId)
        variant?.let { args += listOf("--effort", it) }
        // The preset system prompt, when one is chosen, is appended for every turn, not only the
        // first.
        management.systemPrompt()?.let { args += listOf("--append-system-prompt", it) }
        val process = claude(directory, args).start()
        // Registered before any output is read, so activeIds() reports the session as running for
        // the whole turn.
        processes[sessionId] = process
        val writer = process.outputStream.bufferedWriter()
        val send = { line: String -> synchronized(writer) { writer.write(line + "\n"); writer.flush() } }
        val turn = TurnReader(sessionId, model, send)
        try {
            // The prompt carries turn.userId as its uuid.
            send(buildJsonObject {
                put("type", "user")
                put("uuid", turn.userId)
                putJsonObject("message") { put("role", "user"); put("content", text) }
            }.toString())
            // The user message is published before claude answers, so it shows immediately.
            turn.user(text)
            // Blocks until claude closes stdout; lines that are not JSON objects are skipped.
            process.inputStream.bufferedReader().forEachLine { line ->
                val entry = runCatching { json.parseToJsonElement(line).jsonObject }.getOrNull() ?: return@forEachLine
                // On the result line stdin is closed, so claude gets end of input and stdout can
                // end.
                if (turn.read(entry)) runCatching { writer.close() }
            }
            // Waits at most 10 s for the exit; the outcome is not checked here.
            process.waitFor(10, TimeUnit.SECONDS)
            // No result line means the turn ended abnormally; exitValue throws while claude still
            // runs, so the message then shows "exit null".
            if (!turn.done) events.tryEmit(OpenCodeEvent.SessionError(sessionId, "Claude Code stopped (exit ${runCatching { process.exitValue() }.getOrNull()})"))
            // Idle is emitted after an error as well as after success.
            events.tryEmit(OpenCodeEvent.SessionIdle(sessionId))
        } finally {
            // Removes the entry only if it is still this process, so a newer turn's process for
            // the same session stays registered.
            processes.remove(sessionId, process)
            if (process.isAlive) CommandRunner.destroyProcess(process)
            // Questions still pending for this session are dropped, since no process is left to
            // answer.
            questionStore.pending().filter { it.sessionId == sessionId }.forEach { questionStore.remove(it.id) }
        }
    }

    /**
     * Turns the lines of one turn into messages and events, with the ids the transcript gives them:
     * the user entry's uuid is the one sent with the prompt, each assistant entry's the line's uuid.
     */
    private inner class TurnReader(val sessionId: String, val model: String, val send: (String) -> Unit) {
        private val started = System.currentTimeMillis()
        /**
         * Id for assistant lines that carry no uuid; it is unique per turn start time.
         */
        private val assistantId = "$sessionId-$started-assistant"
        val userId = java.util.UUID.randomUUID().toString()
        /**
         * Keyed by part id; insertion order keeps a re-sent part in its first position when
         * messages are rebuilt.
         */
        private val parts = LinkedHashMap<String, OpenCodePart>()
        /**
         * Holds only this turn's user message; assistant messages are rebuilt from parts on each
         * update.
         */
        private val messages = ArrayList<OpenCodeMessage>()
        var done = false

        fun user(text: String) {
            val id = userId
            val message = OpenCodeMessage(
                OpenCodeMessageInfo(id, sessionId, "user", OpenCodeTime(started)),
                listOf(OpenCodePart("$id-text", sessionId, id, "text", text = text)),
            )
            messages += message
            publish(message)
        }

        private fun publish(message: OpenCodeMessage) {
            events.tryEmit(OpenCodeEvent.MessageUpdated(message.info))
            message.parts.forEach { events.tryEmit(OpenCodeEvent.MessagePartUpdated(it)) }
        }

        /**
         * The time is the turn's start, not the line's, for every assistant message of the turn.
         */
        private fun assistant(id: String) = OpenCodeMessage(
            OpenCodeMessageInfo(id, sessionId, "assistant", OpenCodeTime(started), "claude-code", model, OpenCodeModelReference("claude-code", model)),
            parts.values.filter { it.messageId == id },
        )

        private fun update(part: OpenCodePart) {
            parts[part.id!!] = part
            // One assistant message per distinct message id, in the order their first parts
            // arrived.
            val assistants = parts.values.mapNotNull { it.messageId }.distinct().map(::assistant)
            recent[sessionId] = messages + assistants
            // The emitted info belongs to the message that owns the updated part.
            events.tryEmit(OpenCodeEvent.MessageUpdated(assistants.first { it.info.id == part.messageId }.info))
            events.tryEmit(OpenCodeEvent.MessagePartUpdated(part))
        }

        /** Handles one line; true when the turn has ended. */
        fun read(entry: JsonObject): Boolean {
            when (entry.text("type")) {
                "assistant" -> contentBlocks(entry).forEachIndexed { i, block ->
                    val id = entry.text("uuid") ?: assistantId
                    when (block.text("type")) {
                        "text" -> update(OpenCodePart("$id-$i", sessionId, id, "text", text = block.text("text")))
                        "tool_use" -> update(toolPart(sessionId, id, block, null))
                    }
                }
                "user" -> for (block in contentBlocks(entry)) {
                    if (block.text("type") != "tool_result") continue
                    // Tool parts are keyed by their call id, so tool_use_id finds them; results
                    // for calls not seen in this turn are ignored.
                    val use = parts[block.text("tool_use_id")] ?: continue
                    update(withResult(use, block))
                }
                "control_request" -> ask(entry)
                "result" -> {
                    done = true
                    // A primitive true reads as "true", so a success subtype with is_error set
                    // still raises the error.
                    if (entry.text("subtype") != "success" || (entry["is_error"] as? JsonPrimitive)?.contentOrNull == "true") {
                        events.tryEmit(OpenCodeEvent.SessionError(sessionId, entry.text("result") ?: entry.text("subtype")))
                    }
                    return true
                }
            }
            return false
        }

        /** A can_use_tool request waits in the question store; its answer goes back to claude. */
        private fun ask(entry: JsonObject) {
            // Only can_use_tool requests with a request_id are handled; other control requests get
            // no response.
            val request = entry["request"] as? JsonObject ?: return
            if (request.text("subtype") != "can_use_tool") return
            val requestId = entry.text("request_id") ?: return
            val toolName = request.text("tool_name") ?: "tool"
            val input = request["input"] as? JsonObject ?: JsonObject(emptyMap())
            // AskUserQuestion becomes a question; every other tool becomes a permission request.
            val question = toolName == "AskUserQuestion"
            val file = QuestionFile(
                type = if (question) "question" else "permission",
                id = requestId,
                sessionId = sessionId,
                toolName = toolName,
                input = input,
                title = request.text("description") ?: toolName,
                toolUseId = request.text("tool_use_id"),
            )
            val reply = questionStore.add(file)
            if (question) {
                questionStore.toQuestionRequest(QuestionRecord(requestId, sessionId, QuestionKind.QUESTION, toolName, input.toString(), file.title, file.toolUseId))
                    ?.let { events.tryEmit(OpenCodeEvent.QuestionAsked(it)) }
            } else {
                // The shown pattern is the command, else the file path, else the title, e.g. input
                // {"command":"ls"} gives "ls".
                val pattern = input.text("command") ?: input.text("file_path") ?: file.title
                events.tryEmit(OpenCodeEvent.PermissionAsked(PermissionRequest(requestId, sessionId, toolName, listOf(pattern), listOf(pattern))))
            }
            // Runs on the reading thread, so no further output is read until an answer comes; a
            // wait beyond 30 minutes or a failed wait gives null, which denies.
            val answer = runCatching { reply.get(30, TimeUnit.MINUTES) }.getOrNull()
            val result = if (answer != null && answer.decision == "allow") {
                buildJsonObject {
                    put("behavior", "allow")
                    // An empty updatedInput means the tool runs with its original input.
                    put("updatedInput", if (answer.updatedInput.isEmpty()) input else answer.updatedInput)
                }
            } else {
                buildJsonObject { put("behavior", "deny"); put("message", answer?.message ?: "The user declined") }
            }
            // The response repeats request_id so claude can match it; subtype is "success" for
            // denials too.
            send(buildJsonObject {
                put("type", "control_response")
                putJsonObject("response") { put("subtype", "success"); put("request_id", requestId); put("response", result) }
            }.toString())
        }
    }

    /** A session's messages as its transcript holds them. */
    fun transcriptMessages(sessionId: String, model: String?): List<OpenCodeMessage> {
        val file = File(transcriptStore.baseDir, "projects").listFiles().orEmpty().map { File(it, "$sessionId.jsonl") }
            .firstOrNull { it.isFile } ?: return emptyList()
        val messages = ArrayList<OpenCodeMessage>()
        // Tool call id to the index of its assistant message and its original part, so a later
        // result can be written into that message.
        val tools = HashMap<String, Pair<Int, OpenCodePart>>()
        for (entry in transcriptStore.entries(file)) {
            val type = entry.text("type")
            if (type != "user" && type != "assistant") continue
            val id = entry.text("uuid") ?: continue
            // A missing or unparsable timestamp becomes 0.
            val at = entry.text("timestamp")?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: 0
            val blocks = contentBlocks(entry)
            if (type == "user") {
                val results = blocks.filter { it.text("type") == "tool_result" }
                for (block in results) {
                    // Results whose call was never seen are skipped.
                    val (index, part) = tools[block.text("tool_use_id")] ?: continue
                    val message = messages[index]
                    messages[index] = message.copy(parts = message.parts.map { if (it.id == part.id) withResult(part, block) else it })
                }
                val text = messageText(entry)
                // User entries that carry tool results add no message of their own, even when they
                // also hold text.
                if (results.isEmpty() && !text.isNullOrBlank()) {
                    messages += OpenCodeMessage(OpenCodeMessageInfo(id, sessionId, "user", OpenCodeTime(at)), listOf(OpenCodePart("$id-text", sessionId, id, "text", text = text)))
                }
            } else {
                val parts = blocks.mapIndexedNotNull { i, block ->
                    when (block.text("type")) {
                        "text" -> OpenCodePart("$id-$i", sessionId, id, "text", text = block.text("text"))
                        "tool_use" -> toolPart(sessionId, id, block, null).also { tools[it.id!!] = messages.size to it }
                        else -> null
                    }
                }
                // Assistant entries with neither text nor tool_use blocks add nothing.
                if (parts.isEmpty()) continue
                // The entry's own model wins; the parameter only fills in for entries without one.
                val used = (entry["message"] as? JsonObject)?.text("model") ?: model
                messages += OpenCodeMessage(OpenCodeMessageInfo(id, sessionId, "assistant", OpenCodeTime(at), "claude-code", used), parts)
            }
        }
        return messages
    }

    private fun toolPart(sessionId: String, messageId: String, block: JsonObject, output: String?): OpenCodePart {
        // The call id serves as both part id and callId, which is how results are matched to it.
        val id = block.text("id")!!
        val state = buildMap<String, JsonElement> {
            put("status", JsonPrimitive("running"))
            put("input", block["input"] ?: JsonObject(emptyMap()))
            output?.let { put("output", JsonPrimitive(it)) }
        }
        // Tool names are lowercased, e.g. "Bash" becomes "bash".
        return OpenCodePart(id, sessionId, messageId, "tool", tool = block.text("name")?.lowercase(), callId = id, state = state)
    }

    private fun withResult(part: OpenCodePart, result: JsonObject): OpenCodePart {
        val content = result["content"]
        val text = (content as? JsonPrimitive)?.contentOrNull
            ?: (content as? JsonArray)?.mapNotNull { (it as? JsonObject)?.text("text") }?.joinToString("\n").orEmpty()
        val failed = (result["is_error"] as? JsonPrimitive)?.contentOrNull == "true"
        // The existing state, input included, is copied and only the status and the output or
        // error key are set.
        val state = part.state.orEmpty().toMutableMap()
        state["status"] = JsonPrimitive(if (failed) "error" else "completed")
        state[if (failed) "error" else "output"] = JsonPrimitive(text)
        return part.copy(state = state)
    }

    companion object {
        const val CLAUDE_PATH = "/usr/bin/claude"

        /**
         * Null for a missing key, a nested object or array, and a JSON null.
         */
        private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

        /**
         * Content given as a plain string yields no blocks.
         */
        private fun contentBlocks(entry: JsonObject): List<JsonObject> =
            ((entry["message"] as? JsonObject)?.get("content") as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }

        /** The text the person wrote in a user entry (a string or text blocks). */
        private fun messageText(entry: JsonObject): String? {
            val content = (entry["message"] as? JsonObject)?.get("content")
            // Text blocks starting with "<" after leading spaces are dropped; an array holding
            // only such blocks gives an empty string, not null.
            return (content as? JsonPrimitive)?.contentOrNull
                ?: (content as? JsonArray)?.mapNotNull { (it as? JsonObject)?.takeIf { b -> b.text("type") == "text" }?.text("text") }
                    ?.filterNot { it.trimStart().startsWith("<") }?.joinToString("\n")
        }
    }
}
