/*
 * The Codex CLI behind ProjectContext. It runs `codex app-server` in the Linux guest through proot
 * and talks JSON-RPC to it over stdin/stdout: sessions are Codex threads, a prompt is a turn,
 * and the server's notifications become OpenCode events. Approval requests the server sends while
 * a turn runs wait in pending until replyToPermission answers them. One-shot commands
 * (`codex --version`, `codex mcp add`) run as their own processes.
 */
package app.runtime

import com.dalvaro.andcode.core.api.McpServer
import com.dalvaro.andcode.core.api.OpenCodeEvent
import com.dalvaro.andcode.core.api.OpenCodeFileContent
import com.dalvaro.andcode.core.api.OpenCodeHealth
import com.dalvaro.andcode.core.api.OpenCodeMessage
import com.dalvaro.andcode.core.api.OpenCodeMessageInfo
import com.dalvaro.andcode.core.api.OpenCodePart
import com.dalvaro.andcode.core.api.OpenCodeSession
import com.dalvaro.andcode.core.api.OpenCodeTime
import com.dalvaro.andcode.core.api.PermissionRequest
import com.dalvaro.andcode.core.api.PromptRequest
import java.io.File
import java.io.Writer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Holds one long-lived app-server process: initialize starts it, send writes newline-delimited
 * JSON to its stdin, and a daemon reader thread hands each stdout line to receive. Receive
 * completes the waiting future in responses, queues approval requests in pending, or turns
 * notifications into events. Each request blocks its calling thread for up to 120 seconds, and
 * sendPrompt blocks until the turn ends.
 */
class CodexInstaller(
    val root: File,
    /** The installed Linux environment, or null while none is installed. */
    private val profileProvider: () -> ProotProfile?,
    private val proxy: () -> Map<String, String> = { emptyMap() },
) {
    @JvmField
    val state = MutableStateFlow<InitialState>(InitialState.Uninitialized)
    // Every emit here uses tryEmit, which never blocks the reader thread. With no collector, or
    // with 1024 events still untaken, the event is dropped, not queued.
    @JvmField
    val events = MutableSharedFlow<OpenCodeEvent>(extraBufferCapacity = 1024)
    private val json = Json { ignoreUnknownKeys = true }
    // Incremented before each use, so the first id is 1 and the handshake and every request each
    // get their own id.
    private val ids = AtomicLong()
    // Futures of requests awaiting their reply, by id. Receive completes them, and the reader
    // fails any left over when the server's output ends.
    private val responses = ConcurrentHashMap<Long, CompletableFuture<JsonElement>>()
    /** Approval requests of the server by their key, waiting for replyToPermission. */
    private val pending = ConcurrentHashMap<String, Pair<JsonElement, String>>()
    /** The running turn of each thread, and the futures that wait for its end. */
    private val turns = ConcurrentHashMap<String, String>()
    // One entry per thread id. SendPrompt puts its future in before the turn starts, and
    // turn/completed removes and completes it.
    private val turnEnds = ConcurrentHashMap<String, CompletableFuture<JsonObject>>()
    /** Threads this app server has started or resumed; others are resumed before a turn. */
    private val loaded: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private var process: Process? = null
    // Set together with process. Send fails with "Codex is not running" while this is null, that
    // is, before the first initialize.
    private var writer: Writer? = null

    /** A process running codex with [args] in the guest's /workspace. */
    fun buildProcess(args: List<String>): ProcessBuilder = buildProcess(profileProvider() ?: error("Linux environment is not installed"), args)

    // Wraps codex in the proot command for [profile], with /workspace as the guest working
    // directory and root as the host one. The root's workspace folder is created first and passed
    // along with that guest path.
    fun buildProcess(profile: ProotProfile, args: List<String>): ProcessBuilder {
        val workspace = File(root, "workspace").apply { mkdirs() }
        val builder = ProcessBuilder(ProotCommands.buildCommand(profile, workspace.absolutePath, listOf(CODEX_PATH) + args, "/workspace"))
            .directory(root)
        // The proot environment uses proot-tmp under root and the guest path /root, then adds the
        // proxy map. In a `+` of two maps the right side wins, so proxy keys override same-named
        // proot ones.
        builder.environment().putAll(ProotCommands.environment(profile, File(root, "proot-tmp").apply { mkdirs() }, "/root") + proxy())
        return builder
    }

    /** Runs codex once with [args] and [input] on stdin; its exit code and merged output. */
    private fun runCli(args: List<String>, input: String? = null): LocalRuntimeCommandResult {
        // Stderr is merged into stdout, so one read gets all output.
        val process = buildProcess(args).redirectErrorStream(true).start()
        // Stdin is closed right after [input] is written, or at once when there is none, so codex
        // is never left waiting for more input.
        process.outputStream.use { stream -> input?.let { stream.write(it.toByteArray()) } }
        // When readOutput yields null, the process is destroyed and the output is taken as empty.
        val output = ProcessRunner.readOutput(process, 60_000) ?: run { CommandRunner.destroyProcess(process); "" }
        // A process that has not exited 5 seconds later reports exit code -1, which detectVersion
        // treats as failure.
        return LocalRuntimeCommandResult(if (process.waitFor(5, TimeUnit.SECONDS)) process.exitValue() else -1, output)
    }

    // Takes the last space-separated word of the trimmed output: "codex-cli X" gives "X". A thrown
    // error, a nonzero exit or empty output all give null.
    fun detectVersion(): String? = runCatching { runCli(listOf("--version")) }.getOrNull()
        ?.takeIf { it.exitCode == 0 }?.output?.trim()?.substringAfterLast(' ')?.takeIf { it.isNotEmpty() }

    // When it returns, the result is always healthy. A missing version throws instead of giving an
    // unhealthy result.
    fun health(): OpenCodeHealth = OpenCodeHealth(true, detectVersion() ?: error("Codex is not installed or incompatible with this ABI"))

    /** Starts the app server and makes the protocol handshake, once. */
    @Synchronized
    fun initialize() {
        // Request calls this before every request. Thanks to the lock and this check, only the
        // first call, or a call after the server died, starts a process.
        if (process?.isAlive == true) return
        // Stderr is appended to logs/codex-stderr.log, so the stdout pipe carries only protocol
        // lines.
        val started = buildProcess(listOf("app-server"))
            .redirectError(ProcessBuilder.Redirect.appendTo(File(root, "logs/codex-stderr.log").apply { parentFile?.mkdirs() }))
            .start()
        process = started
        // A new server holds no threads in memory, so every thread must be resumed again before
        // its next turn (see sendPrompt).
        loaded.clear()
        writer = started.outputStream.bufferedWriter()
        // Each line is one JSON message, and a line that fails to parse or to be handled is
        // skipped on its own. When the stream ends, every waiting request and turn fails with
        // "Codex stopped" instead of waiting out its timeout.
        thread(isDaemon = true, name = "codex-app-server") {
            // A server destroyed after a failed handshake closes the stream under the reader.
            runCatching { started.inputStream.bufferedReader().forEachLine { line -> runCatching { receive(json.parseToJsonElement(line).jsonObject) } } }
            responses.values.forEach { it.completeExceptionally(IllegalStateException("Codex stopped")) }
            turnEnds.values.forEach { it.completeExceptionally(IllegalStateException("Codex stopped")) }
        }
        try {
            send(buildJsonObject {
                // The future is registered inside the id expression, before send, so even an
                // immediate reply finds it.
                put("id", ids.incrementAndGet().also { responses[it] = CompletableFuture() })
                put("method", "initialize")
                putJsonObject("params") { putJsonObject("clientInfo") { put("name", "andcode"); put("version", "1.0") } }
            })
            // Reads the handshake future back as the single entry of responses, waiting up to 60
            // seconds.
            responses.values.single().get(60, TimeUnit.SECONDS)
        } catch (e: Exception) {
            // On a failed, timed-out or error handshake, the process is destroyed and reset to
            // null so that the next call starts over. The exception still reaches the caller.
            CommandRunner.destroyProcess(started)
            process = null
            throw e
        } finally {
            // Responses is emptied in either case, which drops the handshake entry.
            responses.clear()
        }
        // Initialized is a notification: it has no id, so no reply is awaited.
        send(buildJsonObject { put("method", "initialized") })
    }

    @Synchronized
    private fun send(message: JsonObject) {
        // Send shares the instance monitor with initialize, so lines written from different
        // threads never interleave on stdin.
        val out = writer ?: error("Codex is not running")
        out.write(message.toString() + "\n")
        out.flush()
    }

    /** Sends one request and waits for its result; an error reply throws. */
    fun request(method: String, params: JsonObject): JsonElement {
        // Starts the server on demand, and a failed handshake propagates to the caller.
        initialize()
        val id = ids.incrementAndGet()
        // Registered before sending, so receive can match even an immediate reply.
        val answer = CompletableFuture<JsonElement>().also { responses[id] = it }
        send(buildJsonObject { put("id", id); put("method", method); put("params", params) })
        return try {
            // A timeout throws TimeoutException. An error reply throws ExecutionException wrapping
            // the IllegalStateException that receive set.
            answer.get(120, TimeUnit.SECONDS)
        } finally {
            // The id is removed in every case, so a late reply finds no future and receive ignores
            // it.
            responses.remove(id)
        }
    }

    private fun receive(message: JsonObject) {
        val method = message["method"]?.string()
        val id = message["id"]
        // Sorted by JSON-RPC shape: an id without a method is a reply, a method with an id is a
        // server request, and a method alone is a notification.
        when {
            method == null && id != null -> {
                // An id that is not a number, or that has no waiting future, is ignored.
                val future = responses[(id as JsonPrimitive).longOrNull ?: return] ?: return
                val error = message["error"] as? JsonObject
                // The error's message becomes the exception text, and a reply without a result
                // completes with JsonNull.
                if (error != null) future.completeExceptionally(IllegalStateException(error["message"]?.string() ?: "Codex error"))
                else future.complete(message["result"] ?: JsonNull)
            }
            method != null && id != null -> serverRequest(id, method, message["params"] as? JsonObject ?: JsonObject(emptyMap()))
            // A notification whose params are not an object is ignored.
            method != null -> notification(method, message["params"] as? JsonObject ?: return)
        }
    }

    /** Approval requests wait for the user; requests the app does not answer are declined. */
    private fun serverRequest(id: JsonElement, method: String, params: JsonObject) {
        val threadId = params["threadId"]?.string().orEmpty()
        when (method) {
            "item/commandExecution/requestApproval", "item/fileChange/requestApproval" -> {
                // The JSON-RPC id is trimmed of quotes, so id 7 gives codex-7. The original id
                // element is kept, since the answer must carry it.
                val key = "codex-" + id.toString().trim('"')
                pending[key] = id to method
                // The event shows the command, else the reason, else an empty string.
                val command = params["command"]?.string() ?: params["reason"]?.string().orEmpty()
                val kind = if (method.startsWith("item/fileChange")) "edit" else "bash"
                events.tryEmit(OpenCodeEvent.PermissionAsked(PermissionRequest(key, threadId, kind, listOf(command), listOf(command))))
            }
            else -> send(buildJsonObject { put("id", id); putJsonObject("error") { put("code", -32601); put("message", "$method is not supported") } })
        }
    }

    /** Answers a waiting approval request; false when there is none under [key]. */
    fun replyToPermission(key: String, choice: PermissionChoice, force: Boolean): Boolean {
        // Removing the entry first makes each approval answerable only once: a second reply with
        // the same key returns false.
        val (id, _) = pending.remove(key) ?: return false
        // REJECT wins over force. ALWAYS, or ONCE with force, accepts for the session, and ONCE
        // alone accepts just this request.
        val decision = when {
            choice == PermissionChoice.REJECT -> "decline"
            choice == PermissionChoice.ALWAYS || force -> "acceptForSession"
            else -> "accept"
        }
        send(buildJsonObject { put("id", id); putJsonObject("result") { put("decision", decision) } })
        return true
    }

    private fun notification(method: String, params: JsonObject) {
        // Notifications without a threadId are dropped. The turn id comes from turnId, or else
        // from turn.id.
        val threadId = params["threadId"]?.string() ?: return
        val turnId = params["turnId"]?.string() ?: (params["turn"] as? JsonObject)?.get("id")?.string()
        when (method) {
            "turn/started" -> {
                // Turns is read by abortSession. A turn/started without any turn id records and
                // emits nothing.
                turns[threadId] = turnId ?: return
                // Emits the header of the assistant message <turnId>-assistant, to which later
                // deltas and items attach.
                events.tryEmit(OpenCodeEvent.MessageUpdated(assistantInfo(threadId, turnId, System.currentTimeMillis())))
            }
            "item/agentMessage/delta" -> events.tryEmit(
                OpenCodeEvent.MessagePartDelta(threadId, "$turnId-assistant", params["itemId"]?.string().orEmpty(), "text", params["delta"]?.string().orEmpty()),
            )
            "item/started", "item/completed" -> {
                val item = params["item"] as? JsonObject ?: return
                // UserMessage items produce no event. Started and completed both emit the whole
                // part under the same item id.
                if (item["type"]?.string() == "userMessage") return
                itemPart(threadId, "$turnId-assistant", item)?.let { events.tryEmit(OpenCodeEvent.MessagePartUpdated(it)) }
            }
            // Read off this thread: it is the one that delivers the answer.
            "thread/name/updated" -> thread(isDaemon = true) { runCatching { events.tryEmit(OpenCodeEvent.SessionUpdated(session(threadId))) } }
            "turn/completed" -> {
                val turn = params["turn"] as? JsonObject ?: return
                // The running turn is cleared first, so abortSession returns false from here on.
                // An error emits SessionError before SessionIdle, and then the waiting sendPrompt
                // is released with the turn object.
                turns.remove(threadId)
                val error = (turn["error"] as? JsonObject)?.get("message")?.string()
                if (error != null) events.tryEmit(OpenCodeEvent.SessionError(threadId, error))
                events.tryEmit(OpenCodeEvent.SessionIdle(threadId))
                turnEnds.remove(threadId)?.complete(turn)
            }
        }
    }

    // Turn t1 gives message id t1-assistant. Live events and messages() use the same id, so both
    // refer to one message.
    private fun assistantInfo(threadId: String, turnId: String, at: Long) =
        OpenCodeMessageInfo("$turnId-assistant", threadId, "assistant", OpenCodeTime(at), providerId = "openai")

    /** A thread item as a message part: text for the agent's answer, a tool for what it ran. */
    private fun itemPart(threadId: String, messageId: String, item: JsonObject): OpenCodePart? {
        // Items without an id give no part.
        val id = item["id"]?.string() ?: return null
        return when (item["type"]?.string()) {
            "agentMessage" -> OpenCodePart(id, threadId, messageId, "text", text = item["text"]?.string().orEmpty())
            "commandExecution", "fileChange", "mcpToolCall" -> {
                // Any status other than inProgress or completed, a missing one included, maps to
                // error.
                val status = when (item["status"]?.string()) {
                    "inProgress" -> "running"
                    "completed" -> "completed"
                    else -> "error"
                }
                // The input holds whichever of command, changes and arguments the item has. Output
                // is set only when aggregatedOutput is a string.
                val state = buildMap<String, JsonElement> {
                    put("status", JsonPrimitive(status))
                    put("input", buildJsonObject {
                        item["command"]?.let { put("command", it) }
                        item["changes"]?.let { put("changes", it) }
                        item["arguments"]?.let { put("arguments", it) }
                    })
                    item["aggregatedOutput"]?.string()?.let { put("output", JsonPrimitive(it)) }
                }
                val tool = when (item["type"]?.string()) {
                    "commandExecution" -> "bash"
                    "fileChange" -> "edit"
                    else -> item["tool"]?.string() ?: "mcp"
                }
                OpenCodePart(id, threadId, messageId, "tool", tool = tool, callId = id, state = state)
            }
            else -> null
        }
    }

    // Throws when the result has no thread object.
    private fun thread(result: JsonElement): JsonObject = result.jsonObject["thread"]!!.jsonObject

    // The title falls back to the first line of preview, cut to 40 characters, and then to "Codex"
    // when that is blank. Seconds become milliseconds: createdAt 1700 gives 1,700,000, and a
    // missing createdAt gives 0.
    private fun toSession(thread: JsonObject) = OpenCodeSession(
        id = thread["id"]!!.string()!!,
        directory = thread["cwd"]?.string(),
        title = thread["name"]?.string() ?: thread["preview"]?.string()?.lineSequence()?.firstOrNull()?.take(40)?.takeIf { it.isNotBlank() } ?: "Codex",
        time = OpenCodeTime(
            created = (thread["createdAt"]?.jsonPrimitive()?.longOrNull ?: 0) * 1000,
            updated = thread["updatedAt"]?.jsonPrimitive()?.longOrNull?.times(1000),
        ),
    )

    fun listModels(): JsonObject = request("model/list", JsonObject(emptyMap())).jsonObject

    // Asks for at most 100 threads in the given archived state. The result must hold a data array,
    // or this throws.
    suspend fun sessions(archived: Boolean = false): List<OpenCodeSession> =
        (ListThreadsJob(this)(buildJsonObject { put("limit", 100); put("archived", archived) }) as JsonElement).jsonObject["data"]!!.jsonArray.map { toSession(it.jsonObject) }

    fun readThread(id: String): JsonElement = request("thread/read", buildJsonObject { put("threadId", id); put("includeTurns", true) })

    // Unlike readThread, this does not ask for the turns.
    fun session(id: String): OpenCodeSession = toSession(thread(request("thread/read", buildJsonObject { put("threadId", id) })))

    // Any failure, an unknown id included, gives null.
    fun sessionDirectory(id: String): String? = runCatching { session(id).directory }.getOrNull()

    fun createSession(directory: String?, title: String?): OpenCodeSession {
        // The guest is the sandbox (Codex's own needs namespaces proot does not give), and
        // commands it does not trust wait for the user's approval.
        val created = toSession(thread(request("thread/start", buildJsonObject {
            // Without a directory, the thread starts in /workspace.
            put("cwd", directory ?: "/workspace")
            put("sandbox", "danger-full-access")
            put("approvalPolicy", "untrusted")
        })))
        // A thread this server started is already loaded, so sendPrompt does not resume it.
        loaded += created.id
        if (title.isNullOrBlank()) return created
        // Naming takes a second request, and the returned copy carries the title without reading
        // the thread again.
        request("thread/name/set", buildJsonObject { put("threadId", created.id); put("name", title) })
        return created.copy(title = title)
    }

    fun deleteSession(id: String): Boolean {
        request("thread/delete", buildJsonObject { put("threadId", id) })
        return true
    }

    fun archiveSession(id: String): OpenCodeSession {
        val session = session(id)
        request("thread/archive", buildJsonObject { put("threadId", id) })
        // The session is read before archiving. The archive time comes from this device's clock.
        return session.copy(time = session.time.copy(archived = System.currentTimeMillis()))
    }

    fun sessionDetails(directory: String, id: String): JsonElement = readThread(id)

    fun abortSession(id: String): Boolean {
        // Only a turn seen through turn/started can be interrupted. Without one, this returns
        // false without sending a request.
        val turnId = turns[id] ?: return false
        request("turn/interrupt", buildJsonObject { put("threadId", id); put("turnId", turnId) })
        return true
    }

    fun unrevertSession(id: String): Boolean = common.unsupported("unrevert")

    fun revertMessage(sessionId: String, messageId: String, partId: String, directory: String): Nothing = common.unsupported("message revert")

    /** The thread's turns as messages: the user's input, then one answer holding every item. */
    fun messages(id: String): List<OpenCodeMessage> {
        // Each turn gives two messages, so n turns give 2n messages.
        val turns = thread(readThread(id))["turns"]?.jsonArray.orEmpty()
        return turns.flatMap { element ->
            val turn = element.jsonObject
            val turnId = turn["id"]!!.string()!!
            val at = (turn["startedAt"]?.jsonPrimitive()?.longOrNull ?: 0) * 1000
            val items = turn["items"]?.jsonArray.orEmpty().map { it.jsonObject }
            // The user text joins, with newlines, the text entries in the content of every
            // userMessage item. Entries without text are skipped.
            val input = items.filter { it["type"]?.string() == "userMessage" }.flatMap { it["content"]?.jsonArray.orEmpty() }
                .mapNotNull { (it as? JsonObject)?.get("text")?.string() }.joinToString("\n")
            val user = OpenCodeMessage(
                OpenCodeMessageInfo("$turnId-user", id, "user", OpenCodeTime(at)),
                listOf(OpenCodePart("$turnId-user-text", id, "$turnId-user", "text", text = input)),
            )
            // ItemPart returns null for userMessage items, so the assistant message holds only
            // agent and tool items.
            listOf(user, OpenCodeMessage(assistantInfo(id, turnId, at), items.mapNotNull { itemPart(id, "$turnId-assistant", it) }))
        }
    }

    fun todos(id: String): List<Any> = emptyList()

    // The name is the last path segment: "/a/b/" gives "b". For "/", trimming leaves an empty
    // string, so the name is the whole directory.
    fun projectInfo(directory: String) = ProjectEntry(directory, directory.trimEnd('/').substringAfterLast('/').ifEmpty { directory }, directory)

    // Relative paths resolve against directory, or /workspace: ("/w/", "a.kt") gives "/w/a.kt".
    // Paths starting with "/" are kept as they are.
    private fun absolute(directory: String?, path: String) = if (path.startsWith("/")) path else (directory ?: "/workspace").trimEnd('/') + "/" + path

    fun fileContent(directory: String?, path: String): OpenCodeFileContent {
        // The server sends the file's bytes as base64. They are decoded with the platform default
        // charset and always reported as text.
        val data = request("fs/readFile", buildJsonObject { put("path", absolute(directory, path)) }).jsonObject["dataBase64"]!!.string()!!
        return OpenCodeFileContent("text", String(java.util.Base64.getDecoder().decode(data)))
    }

    fun fileInfo(directory: String, path: String): JsonElement = request("fs/getMetadata", buildJsonObject { put("path", absolute(directory, path)) })

    fun runShell(id: String, command: String): JsonElement =
        request("thread/shellCommand", buildJsonObject { put("threadId", id); put("command", command) })

    fun sendMessage(text: String, permission: PermissionChoice, aborted: Boolean): Unit = common.unsupported("messages outside a session")

    /** Starts a turn of the thread and waits until it has ended. */
    fun sendPrompt(id: String, request: PromptRequest): JsonObject {
        // Registered before any request, so a quick turn/completed still finds the future.
        val end = CompletableFuture<JsonObject>().also { turnEnds[id] = it }
        // Loaded.add is true only on the first call per server process, so the thread is resumed
        // once, with createSession's sandbox and approval settings. A failed resume takes the id
        // out again, so the next prompt retries.
        if (loaded.add(id)) runCatching { request("thread/resume", buildJsonObject {
            put("threadId", id)
            put("excludeTurns", true)
            put("sandbox", "danger-full-access")
            put("approvalPolicy", "untrusted")
        }) }.onFailure { loaded.remove(id) }.getOrThrow()
        // The prompt goes in as one text input, and the model is set only when the request names
        // one.
        request("turn/start", buildJsonObject {
            put("threadId", id)
            putJsonArray("input") {
                add(buildJsonObject { put("type", "text"); put("text", request.text); putJsonArray("text_elements") {} })
            }
            request.modelId?.let { put("model", it) }
        })
        // Blocks until turn/completed, for at most 30 minutes. If the server stops, the reader
        // fails the future with "Codex stopped".
        return end.get(30, TimeUnit.MINUTES)
    }

    /** `codex logout` removes the stored credentials; a running app server forgets them too. */
    suspend fun logout() {
        val profile = profileProvider() ?: error("Linux environment is not installed")
        withContext(Dispatchers.IO, LogoutTask(this, profile, null) as suspend CoroutineScope.() -> Any?)
        // Only a live server is told, since request would otherwise start one.
        if (process?.isAlive == true) request("account/logout", JsonObject(emptyMap()))
    }

    // Any failure, an error reply included, gives false.
    fun loginWithApiKey(key: String): Boolean = runCatching {
        request("account/login/start", buildJsonObject { put("type", "apiKey"); put("apiKey", key) })
    }.isSuccess

    suspend fun mcpServers(): List<McpServer> = withContext(Dispatchers.IO) {
        // A missing data array gives an empty list, and a server entry without a name throws.
        request("mcpServerStatus/list", JsonObject(emptyMap())).jsonObject["data"]?.jsonArray.orEmpty().map {
            val server = it.jsonObject
            val url = server["httpUrl"]?.string()
            McpServer(
                name = server["name"]!!.string()!!,
                status = server["runtimeStatus"]?.string(),
                type = if (url != null) "remote" else "local",
                url = url,
                tools = (server["tools"] as? JsonObject)?.keys?.toList().orEmpty(),
            )
        }
    }

    /** `codex mcp add` (CodexAddTask), then the app server re-reads its servers. */
    @Suppress("UNCHECKED_CAST")
    suspend fun addMcpServer(name: String, url: String?, command: String?) {
        // A URL wins over a command when both are given: ("s", "u", "c") gives "s --url u".
        val spec = when {
            !url.isNullOrBlank() -> "$name --url $url"
            !command.isNullOrBlank() -> "$name -- " + command.trim()
            else -> error("An MCP server needs a command or a URL")
        }
        withContext(Dispatchers.IO, CodexAddTask(this, spec, null) as suspend CoroutineScope.() -> Unit)
        restartMcp()
    }

    /** Runs `codex mcp add` with [spec]: the server's name, then `--url <url>` or `-- <command>`. */
    fun addServer(spec: String): LocalRuntimeCommandResult = runCli(listOf("mcp", "add") + spec.trim().split(Regex("\\s+")))

    /** The app server re-reads its MCP servers. */
    suspend fun restartMcp() {
        // Request initializes first, so this starts the app server when it is not running.
        withContext(Dispatchers.IO) { request("config/mcpServer/reload", JsonObject(emptyMap())) }
    }

    suspend fun disconnectMcpServer(name: String): Boolean {
        // Removal counts only on exit code 0, and the reload runs either way.
        val removed = withContext(Dispatchers.IO) { runCli(listOf("mcp", "remove", name)).exitCode == 0 }
        restartMcp()
        return removed
    }

    // Searches one root, directory or /workspace, skips results without a path, and keeps at most
    // limit results, 100 when none is given.
    fun findFiles(directory: String?, query: String, limit: Int?): List<String> =
        request("fuzzyFileSearch", buildJsonObject {
            put("query", query)
            putJsonArray("roots") { add(directory ?: "/workspace") }
            put("cancellationToken", JsonNull)
        }).jsonObject["files"]?.jsonArray.orEmpty().mapNotNull { it.jsonObject["path"]?.string() }.take(limit ?: 100)

    /** grep's matches under [directory], in the OpenCode server's search result form. */
    fun searchText(directory: String?, pattern: String): List<JsonObject> {
        // Runs grep with -r, -n for line numbers, -I to skip binary files and -E for extended
        // regex, with the pattern shell-quoted. The `|| true` keeps the exit code at 0 when
        // nothing matches, since runShell gives null on a nonzero exit.
        val output = runShell(this, directory ?: "/workspace", "grep -rnIE -e " + ProotCommands.shellQuote(pattern) + " . || true").orEmpty()
        return output.lines().mapNotNull { line ->
            val parts = line.removePrefix("./").split(':', limit = 3)
            if (parts.size < 3) return@mapNotNull null
            buildJsonObject {
                putJsonObject("path") { put("text", parts[0]) }
                putJsonObject("lines") { put("text", parts[2]) }
                // A line number that is not a number becomes 0.
                put("line_number", parts[1].toIntOrNull() ?: 0)
            }
        }
    }

    fun vcsStatus(directory: String): List<com.dalvaro.andcode.core.api.OpenCodeFileChange> {
        // A failed git status, for example outside a repository, gives an empty list.
        val status = runShell(this, directory, "git status --porcelain=v1") ?: return emptyList()
        // Line counts come from a numstat diff against HEAD, and a failed diff gives no counts.
        val counts = runShell(this, directory, "git --no-pager diff --numstat HEAD").orEmpty().lines()
            .mapNotNull(TextUtil::parseNumstatLine).toMap()
        // Porcelain lines are two status letters, a space and then the path, so lines of three
        // characters or fewer are skipped.
        return status.lines().filter { it.length > 3 }.map { parseGitStatusLine(it, counts) }
    }

    companion object {
        /**
         * A path inside the guest.
         */
        const val CODEX_PATH = "/usr/local/bin/codex"

        /**
         * Gives a primitive's content. Objects, arrays and JSON null give null.
         */
        private fun JsonElement.string(): String? = (this as? JsonPrimitive)?.contentOrNull
        private fun JsonElement.jsonPrimitive(): JsonPrimitive? = this as? JsonPrimitive

        /** Output of a shell command that the app server runs in [directory]; null when it failed. */
        @JvmStatic
        fun runShell(installer: CodexInstaller, directory: String, command: String): String? = runCatching {
            // Runs /bin/sh -c in [directory] with the dangerFullAccess sandbox policy.
            val result = installer.request("command/exec", buildJsonObject {
                put("command", buildJsonArray { add("/bin/sh"); add("-c"); add(command) })
                put("cwd", directory)
                putJsonObject("sandboxPolicy") { put("type", "dangerFullAccess") }
            }).jsonObject
            // ExitCode is compared as text, so a numeric 0 and a string "0" both match. Any thrown
            // error, a timeout included, gives null.
            result["stdout"]?.string().takeIf { result["exitCode"]?.string() == "0" }
        }.getOrNull()
    }
}
