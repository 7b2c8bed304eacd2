/*
 * What the on-device runtime's diagnostics report (ReportBuilder) reads: the runtime's state, the
 * probes (commands run in the Linux environment: the shell, OpenCode, a write to /workspace, and
 * with the full development tools installed also git, node and python), their labels and texts,
 * the runtime folder, free space, the guest's distribution (/etc/os-release) and the time.
 */
package app.runtime

import android.content.Context
import app.runtime.model.RuntimeError
import app.runtime.model.RuntimeIdle
import app.runtime.model.RuntimeInstalling
import app.runtime.model.RuntimeRunning
import app.runtime.model.RuntimeStarting
import app.runtime.model.RuntimeStopped
import app.status.ReportState
import com.dalvaro.andcode.R
import com.dalvaro.andcode.runtime.local.LocalRuntimeManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

class LocalRuntimeDiagnosticsCollector(private val context: Context, private val manager: LocalRuntimeManager) {
    data class Probe(val id: String, val command: String, val label: Int)

    /** The guest's distribution: its name and version, and the lines and bytes of os-release. */
    data class Distro(val name: String, val version: String?, val lines: Int, val size: Long)

    class Strings(private val context: Context) {
        fun probeSucceeded(): String = context.getString(R.string.diagnostics_probe_succeeded)
        fun probeFailed(exitCode: Int): String = context.getString(R.string.diagnostics_probe_failed, exitCode)
        fun probeError(): String = context.getString(R.string.diagnostics_probe_error)
        fun probeSkipped(): String = context.getString(R.string.diagnostics_probe_skipped)
    }

    val strings = Strings(context)
    val rootDir: File get() = manager.installer.baseDir
    val maxLogChars = 4000
    val projectName: String get() = context.applicationInfo.loadLabel(context.packageManager).toString()

    fun statusProvider(): ReportState = when (val status = manager.state.value.status) {
        RuntimeIdle -> if (manager.installer.installedRuntime() != null) stopped() else ReportState.Missing
        is RuntimeInstalling, RuntimeStarting -> ReportState.Pending
        is RuntimeRunning -> ReportState.Ok(context.getString(R.string.diagnostics_running, status.port), status.port)
        RuntimeStopped -> stopped()
        is RuntimeError -> ReportState.Error(status.message, null)
    }

    private fun stopped() = ReportState.Info(context.getString(R.string.diagnostics_stopped), null)

    fun probeWhilePending(): Boolean = false

    fun includeExtraProbes(): Boolean = manager.currentMetadata()?.hasFullDevelopmentTools() == true

    suspend fun runProbe(probe: Probe): LocalRuntimeCommandResult = withContext(Dispatchers.IO) {
        val profile = manager.installer.installedRuntime() ?: error(context.getString(R.string.diagnostics_probe_error))
        manager.installer.shellRunner.runInGuest(profile, probe.command, 30_000L)
    }

    fun label(probe: Probe): String = context.getString(probe.label)

    fun freeBytesProvider(): Long = rootDir.usableSpace

    fun distroProvider(): Distro? {
        val osRelease = File(manager.installer.rootfs, "etc/os-release").takeIf { it.isFile } ?: return null
        val lines = osRelease.readLines()
        fun field(name: String) = lines.firstOrNull { it.startsWith("$name=") }?.substringAfter('=')?.trim('"')
        return Distro(field("PRETTY_NAME") ?: field("NAME").orEmpty(), field("VERSION_ID"), lines.size, osRelease.length())
    }

    fun timestampProvider(): Long = System.currentTimeMillis()

    companion object {
        val baseProbes = listOf(
            Probe("shell", "uname -a", R.string.diagnostics_probe_shell),
            Probe("opencode", "/usr/local/bin/opencode --version", R.string.diagnostics_probe_opencode),
            Probe("workspace", "touch /workspace/.andcode-probe && rm /workspace/.andcode-probe && ls -ld /workspace", R.string.diagnostics_probe_workspace),
        )
        val extraProbes = listOf(
            Probe("git", "git --version", R.string.diagnostics_probe_git),
            Probe("node", "node --version", R.string.diagnostics_probe_node),
            Probe("python", "python3 --version", R.string.diagnostics_probe_python),
        )
    }
}

/** One probe's line in the report: its id, label, output (or status text) and whether it passed. */
data class ReportEntry(val repository: String, val summary: String, val detail: String, val ok: Boolean)

/** The diagnostics report of the on-device runtime. */
data class ReportModel(
    val state: ReportState,
    val message: String?,
    val projectName: String,
    val code: Int?,
    val bytes: Long,
    val freeBytes: Long,
    val distro: LocalRuntimeDiagnosticsCollector.Distro?,
    val rows: List<ReportEntry>,
    val diagnosticSignals: String,
    val timestamp: Long,
    val lines: Int,
    val distroVersion: String?,
    val distroSize: Long?,
)
