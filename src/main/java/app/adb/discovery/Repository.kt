/*
 * The terminal screen's view model: a shell in the on-device Linux environment (/bin/sh -i through
 * proot, in the route's directory, /workspace by default), its output kept in a TerminalBuffer and
 * shown as TerminalUiState. The route's command is typed into the first session once. Typed text
 * waits in currentInput until it is submitted; keys, pastes, clear and restart act on the running
 * session. The bodies of UnitActionHandler kinds 11-13 and StringActionHandler kinds 9-11 are these
 * members'. A picked document can be opened into the terminal's folder.
 */
package app.adb.discovery

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.runtime.GuestWorkspace
import app.runtime.ProotCommands
import app.runtime.actions.StringActionHandler
import app.runtime.actions.UnitActionHandler
import app.runtime.killProcessTree
import com.dalvaro.andcode.AndCodeApplication
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import terminal.TerminalKey
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

internal class Repository(
    val application: AndCodeApplication,
    val directory: String?,
    val command: String?,
) : ViewModel() {
    var columns = 80
    var rows = 24
    val sessionLock = Any()
    var session: TerminalSession? = null
    private var commandSent = false
    private val buffer = TerminalBuffer(columns, rows)
    val uiState = MutableStateFlow(
        TerminalUiState(listOf(TerminalLine("")), 0, 0, TerminalStatus.STARTING, null, null, null, "", emptyList())
    )

    init {
        start()
    }

    private fun guestDirectory(): String = directory?.takeIf { it.isNotBlank() } ?: "/workspace"

    fun start() {
        val profile = application.localRuntime.installer.installedRuntime()
        if (profile == null) {
            uiState.update { it.copy(status = TerminalStatus.FAILED, failure = TerminalFailure.RUNTIME_MISSING, failureDetail = null) }
            return
        }
        uiState.update { it.copy(status = TerminalStatus.STARTING, exitCode = null, failure = null, failureDetail = null) }
        try {
            val workspace = GuestWorkspace.prepare(profile, "/workspace")
            GuestWorkspace.prepare(profile, guestDirectory())
            val tmp = File(profile.rootDir, "proot-tmp").apply { mkdirs() }
            val builder = ProcessBuilder(ProotCommands.buildCommand(profile, workspace.absolutePath, listOf("/bin/sh", "-i"), guestDirectory()))
                .directory(profile.rootDir).redirectErrorStream(true)
            builder.environment().clear()
            builder.environment().putAll(ProotCommands.environment(profile, tmp, "/root") + mapOf("COLUMNS" to "$columns", "LINES" to "$rows"))
            lateinit var started: TerminalSession
            synchronized(sessionLock) {
                started = TerminalSession(builder.start(), ::output) { code -> synchronized(sessionLock) { exited(started, code) } }
                session = started
                uiState.update { it.copy(status = TerminalStatus.RUNNING) }
            }
            val first = command?.takeIf { it.isNotBlank() && !commandSent }
            if (first != null) {
                commandSent = true
                started.send(first + "\r")
            }
        } catch (e: IOException) {
            uiState.update { it.copy(status = TerminalStatus.FAILED, failure = TerminalFailure.START_FAILED, failureDetail = e.message) }
        }
    }

    private fun exited(ended: TerminalSession, code: Int) {
        synchronized(sessionLock) { if (session === ended) session = null else return }
        uiState.update { it.copy(status = TerminalStatus.EXITED, exitCode = code) }
    }

    private fun output(text: String) {
        applyUpdate { it.write(text) }
        synchronized(sessionLock) { session?.bracketedPasteEnabled = buffer.bracketedPaste }
    }

    /** The running session, which input goes to. */
    fun activeClient(): TerminalSession? = synchronized(sessionLock) { session }

    fun applyUpdate(update: (TerminalBuffer) -> Unit) {
        synchronized(buffer) {
            update(buffer)
            uiState.update { state ->
                state.copy(lines = buffer.lines.map { TerminalLine(it.toString()) }, cursorRow = buffer.cursorRow, cursorColumn = buffer.cursorColumn)
            }
        }
    }

    fun resize(columns: Int, rows: Int) = applyUpdate(TerminalResizeHandler(this, columns, rows))

    /** StringActionHandler kind 9. */
    fun updateInput(text: String) {
        StringActionHandler(1, this, Repository::class.java, "updateInput", "updateInput(Ljava/lang/String;)V", 0, 9)(text)
    }

    /** UnitActionHandler kind 11: sends the typed line with Enter. */
    fun submit() {
        UnitActionHandler(0, this, Repository::class.java, "submit", "submit()V", 0, 11)()
    }

    /** StringActionHandler kind 10: keys marked so send the typed line first. */
    fun sendKey(key: TerminalKey) {
        StringActionHandler(1, this, Repository::class.java, "sendKey", "sendKey(Lterminal/TerminalKey;)V", 0, 10)(key)
    }

    /** StringActionHandler kind 11: bracketed when the program asked for it, else line breaks as Enter. */
    fun paste(blob: String) {
        StringActionHandler(1, this, Repository::class.java, "paste", "paste(Ljava/lang/String;)V", 0, 11)(blob)
    }

    /** UnitActionHandler kind 12: a new session once the last one has exited or failed. */
    fun restart() {
        UnitActionHandler(0, this, Repository::class.java, "restart", "restart()V", 0, 12)()
    }

    /** UnitActionHandler kind 13. */
    fun clear() {
        UnitActionHandler(0, this, Repository::class.java, "clear", "clear()V", 0, 13)()
    }

    /** Copies a picked document into the terminal's folder, with a toast saying how it went. */
    fun open(uri: Uri) {
        val profile = application.localRuntime.installer.installedRuntime() ?: return
        val name = uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: return
        viewModelScope.launch { FileImportToast(application, uri, File(GuestWorkspace.prepare(profile, guestDirectory()), name)) }
    }

    override fun onCleared() {
        synchronized(sessionLock) { session?.also { session = null } }?.close()
    }
}

/**
 * A shell over pipes, as there is no pty: what a pty's line discipline would do is done here, CR
 * sent as NL, NL shown as CR NL, and what is typed echoed back (a program that turns on bracketed
 * paste echoes itself).
 * Output is read on its own thread until the shell ends.
 */
internal class TerminalSession(private val process: Process, private val onOutput: (String) -> Unit, onExit: (Int) -> Unit) {
    @Volatile var bracketedPasteEnabled = false
    private val input = process.outputStream.writer(Charsets.UTF_8)

    init {
        thread(isDaemon = true, name = "terminal-output") {
            val reader = process.inputStream.reader(Charsets.UTF_8)
            val chunk = CharArray(4096)
            while (true) {
                val count = runCatching { reader.read(chunk) }.getOrDefault(-1)
                if (count < 0) break
                onOutput(String(chunk, 0, count).replace("\n", "\r\n"))
            }
            onExit(process.waitFor())
        }
    }

    fun send(text: String) {
        if ('\u001b' !in text) onOutput(text.filter { it >= ' ' || it == '\r' || it == '\t' }.replace("\r", "\r\n"))
        runCatching { synchronized(input) { input.write(text.replace('\r', '\n')); input.flush() } }
    }

    fun close() = killProcessTree(process)
}

/** Copies the document at [uri] into [file]; false when it could not be read or written. */
internal fun importFile(context: android.content.Context, uri: Uri, file: File): Boolean = runCatching {
    context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
}.isSuccess
