/*
 * Gathers local runtime diagnostics into one ReportModel. The collector's preflight state is read
 * first and decides whether every probe runs or is listed as skipped. The message and code come
 * from that same state. The report also sums file sizes under rootDir, lists log file names, and
 * reads free space, distro details and the timestamp from the collector's providers. ReportBuilder
 * keeps no state of its own between calls.
 */
package app.runtime.actions

import app.chat.runCatchingCancellable
import app.runtime.LocalRuntimeCommandResult
import app.runtime.LocalRuntimeDiagnosticsCollector
import app.runtime.ReportEntry
import app.runtime.ReportModel
import app.status.ReportState
import com.dalvaro.andcode.AndCodeApplication
import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

internal class ReportBuilder(
    private val application: AndCodeApplication,
) {
    /**
     * Probes run one after another in list order, suspending on each. In both branches, rows ends
     * up with exactly one entry per task, in the same order as tasks.
     */
    suspend fun build(): ReportModel {
        val collector = application.localRuntimeDiagnosticsCollector
        val preflight = collector.statusProvider()
        // 未導入ならプローブは実行しない。保留中は probeWhilePending() が true のときだけ実行する。
        val runContinuation =
            preflight !is ReportState.Missing &&
                (preflight !is ReportState.Pending || collector.probeWhilePending())
        // The odd name before holds only the extra probes. It is empty unless includeExtraProbes()
        // returns true, in which case tasks is baseProbes followed by the extra probes.
        val before = if (collector.includeExtraProbes()) LocalRuntimeDiagnosticsCollector.extraProbes else emptyList()
        val tasks = LocalRuntimeDiagnosticsCollector.baseProbes + before // 基本プローブの後に追加プローブを並べる
        val strings = collector.strings
        val rows: List<ReportEntry> =
            if (runContinuation) {
                tasks.map { probe ->
                    val result: Result<LocalRuntimeCommandResult> =
                        runCatchingCancellable { collector.runProbe(probe) }
                    // A probe succeeds only when its exit code is 0. Output that trims to blank is
                    // replaced by a status text: for example, output " \n" with exit code 0 gives
                    // probeSucceeded(), and the same output with exit code 2 gives probeFailed(2).
                    result.fold(
                        onSuccess = { r ->
                            val output = r.output.trim()
                            ReportEntry(
                                repository = probe.id,
                                summary = collector.label(probe),
                                detail = output.ifBlank { if (r.exitCode == 0) strings.probeSucceeded() else strings.probeFailed(r.exitCode) },
                                ok = r.exitCode == 0,
                            )
                        },
                        onFailure = { e ->
                            ReportEntry(
                                repository = probe.id,
                                summary = collector.label(probe),
                                detail = e.message?.takeIf { it.isNotBlank() } ?: strings.probeError(),
                                ok = false,
                            )
                        },
                    )
                }
            } else {
                // プローブを実行しない場合は全件を未実行として並べる
                tasks.map { probe ->
                    ReportEntry(
                        repository = probe.id,
                        summary = collector.label(probe),
                        detail = strings.probeSkipped(),
                        ok = false,
                    )
                }
            }
        val status: ReportState = preflight
        // Info, Ok, Warn and Error each carry a message. Missing, Pending and any other state give
        // a null message.
        val message: String? =
            when (status) {
                is ReportState.Info -> status.message
                is ReportState.Ok -> status.message
                is ReportState.Warn -> status.message
                is ReportState.Error -> status.message
                else -> null
            }
        // Only Info, Ok and Error supply a code, so a Warn state yields a message but a null code.
        val code: Int? =
            when (status) {
                is ReportState.Info -> status.code
                is ReportState.Ok -> status.code
                is ReportState.Error -> status.code
                else -> null
            }
        val root = collector.rootDir
        // ルートディレクトリ配下のファイルサイズ合計
        val bytes: Long =
            if (root.isDirectory) {
                var total = 0L
                // Only regular files visited below root add their attrs.size(); directories add
                // nothing. For example, files of 100 and 250 bytes give 350. A root that is not a
                // directory reports 0.
                Files.walkFileTree(
                    root.toPath(),
                    object : SimpleFileVisitor<Path>() {
                        override fun visitFile(
                            file: Path,
                            attrs: BasicFileAttributes,
                        ): FileVisitResult {
                            if (attrs.isRegularFile) total += attrs.size()
                            return FileVisitResult.CONTINUE
                        }

                        override fun visitFileFailed(
                            file: Path,
                            exc: IOException,
                        ): FileVisitResult = FileVisitResult.CONTINUE
                    },
                )
                total
            } else {
                0L
            }
        val freeBytes: Long = collector.freeBytesProvider().coerceAtLeast(0L)
        val distro = collector.distroProvider()
        val diagnosticSignals: String
        // A maxLogChars of 0 turns the log listing off entirely.
        if (collector.maxLogChars != 0) {
            val logDir = File(root, "logs")
            diagnosticSignals =
                if (logDir.isDirectory) {
                    // listFiles can return null, and orEmpty turns that into an empty listing,
                    // giving "". The isFile filter drops subdirectories. For example, "a.log" and
                    // "b.log" join to "a.log\nb.log" (11 characters), and with a maxLogChars of 5
                    // only "b.log" is kept.
                    val names = logDir.listFiles().orEmpty().asSequence()
                    names
                        .filter { it.isFile }
                        .sortedBy { it.name }
                        .joinToString("\n") { it.name }
                        .takeLast(collector.maxLogChars) // 末尾の maxLogChars 文字だけ残す
                } else {
                    ""
                }
        } else {
            diagnosticSignals = ""
        }
        val timestamp: Long = collector.timestampProvider()
        // When distroProvider returns null, lines falls back to 0, while version and size stay
        // null.
        val lines = collector.distroProvider()?.lines ?: 0
        val distroVersion = collector.distroProvider()?.version
        val distroSize = collector.distroProvider()?.size
        return ReportModel(
            state = status,
            message = message,
            projectName = collector.projectName,
            code = code,
            bytes = bytes,
            freeBytes = freeBytes,
            distro = distro,
            rows = rows,
            diagnosticSignals = diagnosticSignals,
            timestamp = timestamp,
            lines = lines,
            distroVersion = distroVersion,
            distroSize = distroSize,
        )
    }
}
