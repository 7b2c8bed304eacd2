/*
 * Turns tool, sign-in and environment results into Compose settings screens, labels and dialogs,
 * and holds plain helpers that parse git output, classify file content, group update statistics
 * and wait on external processes. The composables only read their arguments and render them. The
 * config dialog keeps its own draft state and calls back for save, delete and test. The group
 * helpers are meant to be used together: addToGroup fills a shared HashMap, and toSortedList turns
 * that map into an ordered list. The other parsers and formatters are pure functions with no
 * shared state.
 */
@file:JvmName("GitUtils")

package app.settings2

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.adb.discovery.ChatMessageState
import app.agents.AgentRuntime
import app.agents.Assistant
import app.agents.ContentRejection
import app.agents.SignedInStatus
import app.agents.WorkspaceState
import app.checks.Environment2
import app.checks.TransferStatus
import app.preferences.PreferenceStore
import app.sync.SyncController
import app.runtime.Updated
import app.stats.UpdateGroup
import app.stats.UpdateTotals
import app.status.ResultMessage
import com.dalvaro.andcode.R
import com.dalvaro.andcode.core.api.OpenCodeFileChange
import com.dalvaro.andcode.core.api.OpenCodeVcsInfo
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

@Composable fun showResultMessage(result: Environment2) {
    // Each environment outcome becomes an icon, a title and a body. Only Failed shows its raw
    // output in monospace, so command output keeps its column alignment.
    val message = when (result) {
        is Environment2.Ready -> ResultMessage(
            Icons.Filled.CheckCircle,
            stringResource(R.string.env_ready_title),
            stringResource(R.string.env_ready_body, result.version),
            false,
        )
        is Environment2.Installed -> ResultMessage(
            Icons.Filled.CheckCircle,
            stringResource(R.string.env_installed_title),
            stringResource(R.string.env_name_version, result.name, result.version),
            false,
        )
        is Environment2.Mismatch -> ResultMessage(
            Icons.Filled.Warning,
            stringResource(R.string.env_mismatch_title),
            stringResource(R.string.env_mismatch_body, result.name, result.expected, result.actual),
            false,
        )
        is Environment2.Outdated -> ResultMessage(
            Icons.Filled.Info,
            stringResource(R.string.env_outdated_title),
            stringResource(R.string.env_name_version, result.name, result.version),
            false,
        )
        is Environment2.Incompatible -> ResultMessage(
            Icons.Filled.Warning,
            stringResource(R.string.env_incompatible_title),
            stringResource(R.string.env_incompatible_body, result.name, result.expected, result.actual),
            false,
        )
        is Environment2.Failed -> ResultMessage(
            Icons.Filled.Error,
            stringResource(R.string.env_failed_title, result.command),
            result.output,
            true,
        )
    }
    // Every variant is rendered the same way, so a new Environment2 variant needs only a new
    // branch above.
    SettingsCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(message.icon, contentDescription = null)
            Column(Modifier.padding(start = 12.dp)) {
                Text(message.title, style = MaterialTheme.typography.titleSmall)
                Text(message.body, fontFamily = if (message.monospace) FontFamily.Monospace else null)
            }
        }
    }
}

/**
 * Shows the same text that statusLabel returns, with no further detail from the status.
 */
@Composable fun statusDetailsCard(status: SignedInStatus.Unsupported) {
    SettingsCard {
        Text(statusLabel(status))
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable fun settingsScaffold(
    title: String,
    onBack: () -> Unit,
    subtitle: FontWeight? = null,
    actions: @Composable RowScope.() -> Unit = {},
    snackbarHost: @Composable () -> Unit = {},
    floatingActionButton: @Composable () -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) {
    // The subtitle line is added only when subtitle is non-null and shows its toString() form. The
    // actions, snackbar, FAB and content slots are passed straight to Scaffold.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(title)
                        if (subtitle != null) {
                            Text(subtitle.toString(), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                actions = actions,
            )
        },
        snackbarHost = snackbarHost,
        floatingActionButton = floatingActionButton,
        content = content,
    )
}

/**
 * Converts value.fromVersion as epoch milliseconds into a date in zone id and returns the earlier
 * of that date and date. For example, a value that falls on the 12th with date the 10th gives the
 * 10th, while a value on the 8th stays the 8th.
 */
internal fun clampToDate(id: ZoneId, date: LocalDate, value: Updated): LocalDate =
    Instant.ofEpochMilli(value.fromVersion.toLong()).atZone(id).toLocalDate().let {
        if (it <= date) it else date
    }

@Composable
internal fun statusLabel(status: SignedInStatus): String = when (status) {
    SignedInStatus.Checking -> stringResource(R.string.local_status_checking)
    is SignedInStatus.Installing -> stringResource(R.string.local_status_installing)
    is SignedInStatus.NotInstalled -> stringResource(R.string.local_status_not_installed)
    is SignedInStatus.Unsupported -> stringResource(R.string.local_status_unsupported)
    is SignedInStatus.Ready -> stringResource(R.string.local_status_ready)
    is SignedInStatus.Error -> stringResource(R.string.local_status_error)
    is SignedInStatus.Crashed -> stringResource(R.string.local_status_crashed)
    is SignedInStatus.Starting -> stringResource(R.string.local_status_starting)
}

@Composable
internal fun targetLabel(target: AgentRuntime): String =
    target.kind?.let { stringResource(R.string.runtime_target_label, stringResource(it.labelRes)) } ?: target.label

@Composable internal fun showConfigDialog(
    target: ChatMessageState,
    onDismiss: () -> Unit,
    onSave: (ChatMessageState) -> Unit,
    onDelete: (() -> Unit)?,
    onTest: suspend (ChatMessageState) -> String,
) {
    // Edited copy of the config; reset whenever a different config is shown.
    val draft = remember(target.id) { mutableStateOf(target) }
    // Test runs are tied to this composition, so they are cancelled when the dialog leaves the
    // screen.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(draft.value) }) { Text(stringResource(android.R.string.ok)) }
        },
        dismissButton = {
            Row {
                // A null onDelete means a new config: there is no delete button and the add title
                // is shown instead of edit.
                if (onDelete != null) {
                    TextButton(onClick = onDelete) { Text(stringResource(R.string.delete)) }
                }
                TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) }
            }
        },
        title = {
            Text(stringResource(if (onDelete == null) R.string.add_config else R.string.edit_config))
        },
        text = {
            TextButton(onClick = {
                scope.launch {
                    // The toast shows the text returned by onTest for the current draft, after the
                    // suspend call completes.
                    Toast.makeText(context, onTest(draft.value), Toast.LENGTH_SHORT).show()
                }
            }) { Text(stringResource(R.string.test_connection)) }
        },
    )
}

// Splits a unified diff into one change per "diff --git" section, counting added and removed lines.
internal fun parseDiffFiles(diff: String): List<OpenCodeFileChange> {
    // Lines before the first header are dropped because path is still null. For example, "diff
    // --git a/x b/x" sets path to "x", and the header plus the following lines go into x's block.
    if (diff.isBlank()) return emptyList()
    val result = ArrayList<OpenCodeFileChange>()
    val block = StringBuilder()
    var path: String? = null
    fun flush() {
        val file = path ?: return
        val text = block.toString()
        // The file headers "+++ b/x" and "--- a/x" are excluded, so only body lines are counted.
        // Every entry is recorded as "modified".
        val additions = text.lineSequence().count { it.startsWith("+") && !it.startsWith("+++") }
        val deletions = text.lineSequence().count { it.startsWith("-") && !it.startsWith("---") }
        result.add(OpenCodeFileChange(file, file, text, additions, deletions, additions, deletions, "modified"))
        block.setLength(0)
    }
    diff.lineSequence().forEach { line ->
        if (line.startsWith("diff --git ")) {
            flush()
            // A header without " b/" leaves path null, so its lines are skipped until the next
            // header.
            path = line.substringAfter(" b/", "").trim().ifEmpty { null }
        }
        if (path != null) { block.append(line); block.append('\n') }
    }
    // The last section has no following header, so it must be flushed here or it would be lost.
    flush()
    return result
}

/**
 * A null contextLines falls back to git's usual 3. For example, 0 gives "-U0" and shows only the
 * changed lines.
 */
internal fun buildDiffCommand(contextLines: Int?): String =
    "git --no-pager diff --no-color -U" + (contextLines ?: 3) + " HEAD"

// First line is the branch ("HEAD" when detached), second the remote URL.
internal fun parseVcsInfo(s: String): OpenCodeVcsInfo {
    val lines = s.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
    // Blank lines are removed first, so the branch and the remote URL are the first two non-empty
    // lines. A detached "HEAD" becomes a null branch.
    val branch = lines.firstOrNull()?.takeIf { it != "HEAD" }
    // Keeps only the text after the last '/'. For example, "org/app.git" gives "app.git". A URL
    // with no '/' is kept whole.
    val repo = lines.getOrNull(1)?.substringAfterLast('/')?.takeIf { it.isNotEmpty() }
    return OpenCodeVcsInfo(branch, repo)
}

internal fun formatByteSize(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    val units = arrayOf("KB", "MB", "GB", "TB")
    var value = bytes.toDouble()
    var unit = -1
    // Divides by 1024 until the value is below 1024 or the units run out. For example, 1536 gives
    // "1.5 KB", and values beyond TB stay in TB, such as "2048.0 TB".
    while (value >= 1024 && unit < units.size - 1) { value /= 1024; unit++ }
    // Locale.US keeps the decimal point a '.' whatever the device locale.
    return String.format(Locale.US, "%.1f %s", value, units[unit])
}

internal fun iconResource(kind: Assistant?): Int = when (kind) {
    // A null kind gets the branch icon. Every Assistant value has its own approval icon.
    null -> R.drawable.ic_git_branch
    Assistant.CODEX -> R.drawable.ic_approval_codex
    Assistant.OPENCLAW -> R.drawable.ic_approval_openclaw
    Assistant.CLAUDE -> R.drawable.ic_approval_claude
    Assistant.GEMINI -> R.drawable.ic_approval_gemini
}

// Returns why the bytes can't be shown as text, or null when they are valid UTF-8 text.
internal fun classifyContent(bytes: ByteArray): ContentRejection? {
    // The limit is 256 KiB, so 262144 bytes passes and 262145 is rejected before any decoding.
    if (bytes.size > 256 * 1024L) return ContentRejection.TOO_LARGE
    // Any zero byte counts as binary, which is a cheap check done before the full decode.
    if (bytes.any { it.toInt() == 0 }) return ContentRejection.NOT_TEXT
    // REPORT makes the decoder throw on invalid sequences instead of replacing them, so any
    // malformed UTF-8 fails. An empty array decodes and is accepted.
    if (runCatching { StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)) }.isFailure) return ContentRejection.NOT_TEXT
    return null
}

// Before API 19 Throwable.addSuppressed is only reachable through reflection.
internal fun Throwable.addSuppressedSafely(exception: Throwable) {
    // Adding an exception to itself is skipped, because addSuppressed throws on self-suppression.
    if (this === exception) return
    val sdkVersion: Int? = android.os.Build.VERSION.SDK_INT
    if (sdkVersion != null && sdkVersion < 19) {
        Throwable::class.java.methods.firstOrNull { it.name == "addSuppressed" }?.invoke(this, exception)
    } else {
        addSuppressed(exception)
    }
}

internal fun onRegistrySelect(
    id: String,
    registry: WorkspaceState,
    catalog: SyncController,
    settings: PreferenceStore,
    localStatus: SignedInStatus,
) {
    // Read before select changes the current entry, so it tells whether local-android was already
    // active.
    val wasActive = registry.current.value?.id == id
    if (id == "local-android") settings.setLocalAndroidDismissed(false)
    // The catalog refreshes only when local-android is picked again while already active and
    // ready. Selecting it for the first time does not start a refresh.
    registry.select(id); if (id == "local-android" && wasActive && localStatus is SignedInStatus.Ready) catalog.startRefresh()
}

internal fun toSortedList(map: HashMap<String, Pair<UpdateTotals, MutableSet<String>>>): List<UpdateGroup> {
    val result = ArrayList<UpdateGroup>(map.size)
    for ((key, value) in map) result.add(UpdateGroup(key, value.first, value.second.size))
    // Largest id count first, with ties broken by key. For example, a=2, c=5, b=2 gives c, a, b.
    return result.sortedWith(compareByDescending<UpdateGroup> { it.count }.thenBy { it.key })
}

// Reads the `key: value` front-matter block between `---` lines at the top of the file,
// looking at no more than 40 lines; any read error gives an empty map.
internal fun readFrontMatter(file: File): Map<String, String> = runCatching {
    file.bufferedReader().use { reader ->
        val lines = reader.lineSequence().iterator()
        // A file that does not open with "---" has no front matter and gives an empty map.
        if (!lines.hasNext() || lines.next().trim() != "---") return@use emptyMap<String, String>()
        buildMap<String, String> {
            var read = 0
            while (lines.hasNext()) {
                // The counter includes the line that would be the 41st, so at most 40 lines after
                // the opening "---" are examined.
                if (read++ >= 40) break
                val line = lines.next()
                if (line.trim() == "---") break
                val colon = line.indexOf(':')
                // Requiring colon > 0 skips lines that start with ':'. Surrounding quotes are
                // stripped, and empty values are dropped. For example, `title: "Hi"` gives title
                // to Hi.
                if (colon > 0) {
                    val value = line.substring(colon + 1).trim().trim('"', '\'')
                    if (value.isNotEmpty()) put(line.substring(0, colon).trim(), value)
                }
            }
        }
    }
}.getOrDefault(emptyMap())

internal fun addToGroup(
    map: HashMap<String, Pair<UpdateTotals, MutableSet<String>>>,
    key: String,
    update: Updated,
    id: String,
) {
    // A missing key starts with fresh totals and an empty set. LinkedHashSet keeps first-insertion
    // order and counts a repeated id only once.
    val (totals, ids) = map[key] ?: Pair(UpdateTotals(), LinkedHashSet())
    ids.add(id)
    map[key] = Pair(totals.plus(update), ids)
}

// Polls the process once a second; gives up after 90 minutes in total or
// after 10 minutes without any change in the reported progress.
@Throws(InterruptedException::class)
internal fun waitForProcess(process: Process, readProgress: () -> Long, isActive: () -> Boolean): TransferStatus {
    // nanoTime is monotonic, so wall-clock changes cannot shorten or extend the limits.
    val started = System.nanoTime() / 1_000_000
    var lastProgressAt = started
    var lastProgress = readProgress()
    while (isActive()) {
        // Finishing wins over the time limits because it is checked first on every pass.
        if (process.waitFor(1000, TimeUnit.MILLISECONDS)) return TransferStatus.FINISHED
        // A cancellation that arrives during the one-second wait is reported before any progress
        // bookkeeping.
        if (!isActive()) throw CancellationException("Wait cancelled")
        val now = System.nanoTime() / 1_000_000
        val progress = readProgress()
        if (progress != lastProgress) {
            lastProgress = progress
            lastProgressAt = now
        }
        // 5_400_000 ms is checked before the stall limit. For example, at 90 minutes with no
        // progress the result is CAP_REACHED rather than STALLED.
        if (now - started >= 5_400_000L) return TransferStatus.CAP_REACHED
        if (now - lastProgressAt >= 600_000L) return TransferStatus.STALLED
    }
    // Reached when isActive is already false on entry, or turns false at the loop check.
    throw CancellationException("Wait cancelled")
}
