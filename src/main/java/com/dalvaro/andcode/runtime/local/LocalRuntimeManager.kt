/*
 * The on-device runtime's lifecycle, which LocalRuntimeService drives: install (through
 * LocalRuntimeInstaller) and start `opencode serve` inside the guest on a free 127.0.0.1 port with
 * a fresh password, with the stored providers and their keys written into the guest's OpenCode
 * config first, and wait until it answers health (the application then runs the startup
 * commands, startupCommandsCoroutine); stop kills the
 * server's process tree; delete removes the environment. The state says where it stands, and the
 * port and password are what the local OpenCode runtime (EventSource2) connects with.
 */
package com.dalvaro.andcode.runtime.local

import android.content.Context
import app.runtime.AppSecrets
import app.runtime.GuestWorkspace
import app.runtime.ProviderConfigWriter
import app.runtime.LocalRuntimeInstaller
import app.runtime.ProotCommands
import app.runtime.RemoteOpenCodeRuntime
import app.runtime.killProcessTree
import app.runtime.model.RuntimeError
import app.runtime.model.RuntimeIdle
import app.runtime.model.RuntimeInstalling
import app.runtime.model.RuntimeRunning
import app.runtime.model.RuntimeStarting
import app.runtime.model.RuntimeStatus
import app.runtime.model.RuntimeStopped
import com.dalvaro.andcode.data.connection.ConnectionProfile
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom

data class LocalRuntimeState(val status: RuntimeStatus)

class LocalRuntimeManager(
    val context: Context,
    val installer: LocalRuntimeInstaller,
    private val configWriter: ProviderConfigWriter? = null,
    private val secrets: AppSecrets? = null,
) {
    private val mutableState = MutableStateFlow(LocalRuntimeState(RuntimeIdle))
    val state: StateFlow<LocalRuntimeState> = mutableState.asStateFlow()

    /** The task the runtime is running (an app.runtime.RunningTask), null when none. */
    val task = MutableStateFlow<Any?>(null)

    /** True while the server runs and answers. */
    val connection = MutableStateFlow(false)

    @Volatile var port: Int? = null
        private set
    @Volatile var password: String? = null
        private set
    private var process: Process? = null

    fun currentMetadata(): LocalRuntimeMetadata? = installer.metadata()

    /** The environment's state as initialize works it out (runtimeStateCoroutine resolves it so). */
    suspend fun resolve() = initialize()

    /** As UnitActionHandler kinds 5-6 read the installation (RuntimeEnvironment): its metadata and folder. */
    fun metadata(): LocalRuntimeMetadata? = currentMetadata()

    val baseDir: java.io.File get() = installer.baseDir

    /** Reports installed-but-stopped or nothing installed, unless the server runs or a step is under way or failed. */
    suspend fun initialize() {
        if (process?.isAlive == true || state.value.status.let { it is RuntimeError || it is RuntimeInstalling || it is RuntimeStarting }) return
        setStatus(if (installer.installedRuntime() != null) RuntimeStopped else RuntimeIdle)
    }

    suspend fun installAndStart(providers: Set<String>, start: Boolean) = report {
        if (process?.isAlive == true) return@report
        if (installer.installedRuntime() == null) {
            installer.install(providers) { step -> setStatus(RuntimeInstalling(step)) }
        }
        if (start) startServer() else setStatus(RuntimeStopped)
    }

    suspend fun reinstall() = report {
        stopServer()
        installer.delete()
        installer.install(currentProviders()) { step -> setStatus(RuntimeInstalling(step)) }
        startServer()
    }

    suspend fun restart() = report { restartServer() }

    /** Installs a newer OpenCode binary when the manifest has one; a running server restarts on it. */
    suspend fun update() = report {
        val wasRunning = process?.isAlive == true
        val changed = installer.update { step -> setStatus(RuntimeInstalling(step)) }
        if (changed && wasRunning) restartServer() else if (!wasRunning) setStatus(RuntimeStopped)
    }

    /** Installs the full development tools into the Linux environment; a running server keeps running. */
    suspend fun installFullDevelopmentTools() = report {
        val before = state.value.status
        installer.installFullDevelopmentTools { step -> setStatus(RuntimeInstalling(step)) }
        setStatus(if (process?.isAlive == true) before else RuntimeStopped)
    }

    /** Goes back to the OpenCode binary the last update replaced. */
    suspend fun rollback() = report {
        val wasRunning = process?.isAlive == true
        installer.rollback()
        if (wasRunning) restartServer() else setStatus(RuntimeStopped)
    }

    private suspend fun restartServer() {
        stopServer()
        startServer()
    }

    suspend fun stop() {
        stopServer()
        setStatus(if (installer.installedRuntime() != null) RuntimeStopped else RuntimeIdle)
    }

    suspend fun delete() {
        stopServer()
        installer.delete()
        setStatus(RuntimeIdle)
    }

    suspend fun shutdown() {
        if (process?.isAlive == true) stop()
    }

    private fun currentProviders(): Set<String> = installer.metadata()?.providers.orEmpty()

    private fun setStatus(status: RuntimeStatus) {
        mutableState.value = LocalRuntimeState(status)
    }

    /** Runs [block]; a failure stops what was started and becomes RuntimeError with its message. */
    private suspend fun report(block: suspend () -> Unit) {
        try {
            block()
        } catch (e: CancellationException) {
            withContext(NonCancellable) { stop() }
            throw e
        } catch (e: Exception) {
            stopServer()
            setStatus(RuntimeError(e.message ?: e.toString()))
        }
    }

    private suspend fun startServer() {
        val profile = installer.installedRuntime() ?: error("The local runtime is not installed")
        setStatus(RuntimeStarting)
        installer.writeAgentInstructions(profile)
        // the stored providers go into the guest's opencode.json and their keys into its auth.json
        configWriter?.writeConfig(profile.rootfs)
        secrets?.store?.providerApiKeys()?.takeIf { it.isNotEmpty() }?.let { keys ->
            val auth = File(profile.rootfs, "root/.local/share/opencode/auth.json").apply { parentFile?.mkdirs() }
            val current = runCatching { Json.parseToJsonElement(auth.readText()).jsonObject }.getOrDefault(JsonObject(emptyMap()))
            auth.writeText(JsonObject(current + keys.mapValues { (_, key) -> buildJsonObject { put("type", "api"); put("key", key) } }).toString())
        }
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val password = ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        val workspace = GuestWorkspace.prepare(profile, "/workspace")
        val tmp = File(profile.rootDir, "proot-tmp").apply { mkdirs() }
        val log = File(profile.rootDir, "logs/opencode.log").apply { parentFile?.mkdirs() }
        val command = ProotCommands.buildCommand(
            profile,
            workspace.absolutePath,
            listOf("/usr/local/bin/opencode", "serve", "--hostname", "127.0.0.1", "--port", port.toString()),
            "/workspace",
        )
        val builder = ProcessBuilder(command).directory(profile.rootDir).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.to(log))
        builder.environment().clear()
        builder.environment().putAll(ProotCommands.environment(profile, tmp, "/root") + ("OPENCODE_SERVER_PASSWORD" to password))
        val started = builder.start()
        process = started
        val probe = RemoteOpenCodeRuntime(ConnectionProfile(PROFILE_ID, PROFILE_ID, "http://127.0.0.1:$port/", "opencode", password, true))
        val deadline = System.currentTimeMillis() + START_TIMEOUT_MS
        // a request sent before the server says it listens can go unanswered, so health is asked after
        while (!log.readText().contains("listening on") || probe.checkHealth().isFailure) {
            check(started.isAlive) { "OpenCode exited with code ${started.exitValue()}: ${log.readText().takeLast(2000)}" }
            check(System.currentTimeMillis() < deadline) { "OpenCode did not answer on 127.0.0.1:$port" }
            delay(250)
        }
        this.port = port
        this.password = password
        connection.value = true
        // the startup commands follow (startupCommandsCoroutine, which the application starts)
        setStatus(RuntimeRunning(port))
    }

    private fun stopServer() {
        connection.value = false
        port = null
        password = null
        process?.let { killProcessTree(it) }
        process = null
    }

    companion object {
        /** Moves a runtime folder (environment, workspace, metadata) to [to] in one rename; nothing when [from] is absent. */
        @JvmStatic
        fun moveRuntimeDirectory(from: File, to: File) {
            if (!from.exists()) return
            to.absoluteFile.parentFile?.mkdirs()
            java.nio.file.Files.move(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.ATOMIC_MOVE)
        }

        const val PROFILE_ID = "local-android"
        const val START_TIMEOUT_MS = 120_000L
    }
}
