/*
 * The Claude Code management the workspace screen offers (ClaudeCodeActions), over the CLI in the
 * guest: sign-in runs `claude auth login`, which prints the sign-in page's address and then reads
 * the code that page shows from its stdin; sign-out runs `claude auth logout`; `claude auth status`
 * tells which account is signed in. The system-prompt presets (name -> text) are kept in
 * claude-system-prompts.json under the runtime folder; the selected one is appended to every
 * prompt (SessionRepository.runTurn).
 */
package app.runtime

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

class ClaudeCodeManagement(private val host: SessionRepository) {
    val signIn = MutableStateFlow<SessionState2>(SignedOut)
    private val presetsFile = File(host.dir, "claude-system-prompts.json")
    private val selectedFile = File(host.dir, "claude-system-prompt")
    private val presetSerializer = MapSerializer(String.serializer(), String.serializer())
    val presets = MutableStateFlow(runCatching { host.json.decodeFromString(presetSerializer, presetsFile.readText()) }.getOrDefault(emptyMap()))
    val selectedPreset = MutableStateFlow(runCatching { selectedFile.readText() }.getOrNull()?.takeIf { it in presets.value })
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()
    private var work: StoppedWork? = null
    private var input: java.io.Writer? = null
    private val transcript = StringBuilder()

    /** The selected preset's text, which prompts get as an appended system prompt. */
    fun systemPrompt(): String? = selectedPreset.value?.let { presets.value[it] }

    /** Reads the signed-in account from `claude auth status`. */
    fun refresh() {
        val status = host.runCommand(60, null, "${SessionRepository.CLAUDE_PATH} auth status --json")
            ?.let { runCatching { host.json.parseToJsonElement(it).jsonObject }.getOrNull() }
        val text = { key: String -> (status?.get(key) as? JsonPrimitive)?.contentOrNull }
        val next = if ((status?.get("loggedIn") as? JsonPrimitive)?.booleanOrNull == true) {
            SignedIn2(text("email") ?: text("authMethod") ?: "")
        } else {
            SignedOut
        }
        // Another account may offer other models: the model list is read again.
        if (next != signIn.value) FileTimestampTask(host.modelCatalog, 1).invoke()
        signIn.value = next
    }

    /** Starts `claude auth login`; its sign-in address becomes AwaitingCode. */
    fun beginSignIn() {
        cancelSignIn()
        val process = host.shell(null, "exec ${SessionRepository.CLAUDE_PATH} auth login 2>&1").start()
        synchronized(transcript) { transcript.setLength(0) }
        // The reader waits for the lock until this sign-in's work is stored.
        synchronized(lock) {
            val reader = scope.launch {
                // A cancelled sign-in's process is destroyed under the reader, which ends the read.
                runCatching {
                    process.inputStream.bufferedReader().forEachLine { line ->
                        synchronized(transcript) { transcript.appendLine(line) }
                        val url = URL.find(line)?.value
                        if (url != null && signIn.value !is VerifyingState) signIn.value = AwaitingCode(url)
                    }
                }
                process.waitFor()
                synchronized(lock) {
                    // A cancelled sign-in has been replaced or cleared and is not reported.
                    if (work?.process !== process) return@launch
                    work?.verifyTimeoutJob?.cancel()
                    work = null
                    input = null
                }
                refresh()
                if (signIn.value !is SignedIn2) signIn.value = SignInFailed(lastLine())
            }
            work = StoppedWork(process, reader, null, null)
            input = process.outputStream.bufferedWriter()
        }
    }

    /** Hands the code from the sign-in page to the waiting `claude auth login`. */
    fun submitSignInCode(code: String) {
        synchronized(lock) {
            val writer = input ?: return
            runCatching { writer.write(code.trim() + "\n"); writer.flush() }
            signIn.value = VerifyingState(synchronized(transcript) { transcript.toString() })
            // A code the CLI never answers for ends the sign-in after a minute.
            work?.verifyTimeoutJob?.cancel()
            val timeout = scope.launch {
                delay(VERIFY_TIMEOUT_MS)
                cancelSignIn()
                signIn.value = SignInFailed(lastLine())
            }
            work = work?.copy(verifyTimeoutJob = timeout)
        }
    }

    fun cancelSignIn() {
        val stopped = synchronized(lock) { work.also { work = null; input = null } } ?: return
        stopped.cancel()
        signIn.value = SignedOut
    }

    fun signOut() {
        cancelSignIn()
        host.runCommand(60, null, "${SessionRepository.CLAUDE_PATH} auth logout")
        refresh()
    }

    fun savePreset(name: String, text: String) = writePresets(presets.value + (name to text))

    fun deletePreset(name: String) {
        if (selectedPreset.value == name) selectPreset(null)
        writePresets(presets.value - name)
    }

    fun selectPreset(name: String?) {
        selectedPreset.value = name?.takeIf { it in presets.value }
        runCatching { selectedPreset.value?.let { selectedFile.writeText(it) } ?: selectedFile.delete() }
    }

    private fun writePresets(updated: Map<String, String>) {
        presets.value = updated
        runCatching { presetsFile.parentFile?.mkdirs(); presetsFile.writeText(host.json.encodeToString(presetSerializer, updated)) }
    }

    private fun lastLine() = synchronized(transcript) { transcript.lines().lastOrNull { it.isNotBlank() }.orEmpty() }

    private companion object {
        val URL = Regex("https://\\S+")
        const val VERIFY_TIMEOUT_MS = 60_000L
    }
}
