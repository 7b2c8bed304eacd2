/*
 * Bundles many unrelated actions into one zero-argument function object: `kind` picks a branch of
 * `invoke`, and `owner`, `first` and `second` are cast to whatever that branch expects. Some
 * branches are UI callbacks that flip Compose states, launch pickers or permission requests, share
 * text or copy to the clipboard, and these return Unit. Other branches do blocking runtime work,
 * such as running proot commands, cloning a repository, unpacking binaries or upgrading the
 * installed environment's metadata, and they return a result, a process or null. The object has no
 * state of its own, so calling it again repeats the same action with the same captured values.
 */
package app.bridge

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager as ComposeClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewModelScope
import app.browser.BrowserEntry
import app.ui2.ChatSessionLockJob
import app.browser.FileBrowserState
import app.ui2.LoadChatsCoroutine
import app.chat.ChatActions
import app.chat.ChatImageSource
import app.entries.ChatEntry
import app.environment.CommandHelpers
import app.environment.ProotEnvironment
import app.environment.RenameTask
import app.settings2.RuntimeViewModel
import app.files.HapticFeedbackHelper
import app.haptics.HapticType
import app.opencode.session.ChatMessage
import app.opencode.actions.LocksSnapshot
import app.opencode.actions.SettingsState
import app.opencode.session.ChatSession
import app.opencode.session.ProviderKind
import app.opencode.session.ProviderSettings
import app.opencode.session.RemoteState
import app.runtime.AntigravityInstaller
import app.runtime.BrowserCallback
import app.runtime.CloneResult
import app.runtime.CodexBinaries
import app.runtime.CommandRunner
import app.runtime.GitCloneRunner
import app.runtime.InstallTarget
import app.runtime.ProcessRunner
import app.runtime.ProjectRunner
import app.runtime.ProotCommands
import app.runtime.ProotProfile
import app.runtime.ProviderOption
import app.runtime.RuntimeFiles
import app.runtime.RuntimeInstaller
import app.runtime.ToolInstaller
import app.runtime.ToolchainResolver
import app.schedule.ScheduleState
import app.search.SearchViewModel
import app.storage.StoragePermissionHelper
import app.terminal.TerminalTranscript
import app.workspace.FilePreviewState
import app.workspace.FileTreeActions
import app.workspace.PathItem
import app.adb.discovery.TerminalUiState
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.core.api.OpenCodeFileNode
import com.dalvaro.andcode.runtime.local.LocalRuntimeMetadata
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import U3.s_2
import w4.d_2
import z4.a_2

/** Shared callback that runs one of several UI and runtime actions, selected by [kind]. */
@Suppress("UNCHECKED_CAST")
class DispatchAction(
    val owner: Any?,
    val first: Any?,
    val second: Any?,
    val kind: Int,
) : () -> Any? {

    /**
     * Builds the share-text action (kind 9): `first` becomes the subject and `second` the body.
     */
    constructor(owner: Context, first: String, second: String) : this(owner, first, second, 9)

    /**
     * Builds the binary-extraction action (kind 21). The argument order differs from the fields:
     * `owner` is the install root, `second` is the archive file and `first` is the target triple.
     */
    constructor(owner: File, second: File, first: String) : this(owner, first, second, 21)

    /**
     * Builds the clone action (kind 22). `first` is the repository name used for the guest folder,
     * and `second` is the URL that gets cloned.
     */
    constructor(first: String, owner: GitCloneRunner, second: String) : this(owner, first, second, 22)

    @OptIn(ExperimentalMaterial3Api::class)
    override fun invoke(): Any? {
        // Every cast below assumes the caller paired the kind with matching argument types. A
        // mismatch fails with ClassCastException when the object is invoked, not when it is built.
        // Any kind above 28 falls into the final `else` branch.
        return when (kind) {
            0 -> {
                // A missing clipboard service makes checkNotNull throw IllegalStateException. The
                // clip uses `first` as its label and `second` as its text.
                val manager = (owner as AndroidHostImpl).context.getSystemService("clipboard") as? ClipboardManager
                checkNotNull(manager) { "ClipboardManager unavailable" }
                manager.setPrimaryClip(ClipData.newPlainText(first as String?, second as String?))
                Unit
            }
            // Closes the dialog and takes a fresh snapshot of the current locks from the settings
            // state.
            1 -> {
                (first as MutableState<Boolean>).value = false
                (second as MutableState<LocksSnapshot>).value = LocksSnapshot((owner as SettingsState).locks)
                Unit
            }
            2 -> {
                // The photo launcher opens only when camera permission is already granted.
                // Otherwise the permission request is launched, and taking the picture is left to
                // whoever handles that result.
                if (ContextCompat.checkSelfPermission(owner as Context, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                    (first as ActivityResultLauncher<Void?>).launch(null)
                } else {
                    (second as ActivityResultLauncher<String>).launch("android.permission.CAMERA")
                }
                Unit
            }
            // Passes on a copy of the image source with the bitmap replaced, so the original
            // instance is never changed.
            3 -> {
                (owner as (ChatImageSource) -> Unit).invoke(
                    (first as ChatImageSource).copy(imageBitmap = second as Bitmap?)
                )
                Unit
            }
            // The no-argument callback runs before the chat action is sent, so anything it
            // dismisses is gone before the entry is handled.
            4 -> {
                (owner as () -> Unit).invoke()
                (first as ChatActions).onAction(second as ChatEntry)
                Unit
            }
            5 -> {
                // A collapsible tool message toggles its own expanded state. Any other message
                // runs the fallback callback instead.
                if ((owner as ChatMessage).toolCollapsible) {
                    val expanded = second as MutableState<Boolean>
                    expanded.value = !expanded.value
                } else {
                    (first as () -> Unit).invoke()
                }
                Unit
            }
            6 -> {
                // The picker reports the chosen day as milliseconds at UTC midnight, so converting
                // in UTC keeps that day. A local zone west of UTC could turn it into the previous
                // day. With no selection the date stays unchanged, but the dialog still closes.
                val millis = (owner as DatePickerState).selectedDateMillis
                if (millis != null) {
                    (first as ScheduleState).date.value = Instant.ofEpochMilli(millis).atZone(ZoneId.of("UTC")).toLocalDate()
                }
                (second as MutableState<Boolean>).value = false
                Unit
            }
            7 -> {
                // The picked hour and minute go to whichever schedule field the target ordinal
                // names. Ordinal 4 stores nothing, and any ordinal above 4 throws. The dialog
                // closes in every case that does not throw.
                val picker = owner as TimePickerState
                val time = LocalTime.of(picker.hour, picker.minute)
                val schedule = first as ScheduleState
                when (schedule.timeTarget().ordinal) {
                    0 -> schedule.startTime.value = time
                    1 -> schedule.endTime.value = time
                    2 -> schedule.dailyTime.value = time
                    3 -> schedule.weeklyTime.value = time
                    4 -> {}
                    else -> throw NoWhenBranchMatchedException()
                }
                (second as MutableState<Boolean>).value = false
                Unit
            }
            // Copies the remote continuation id, which may be null, into the shared state and
            // closes the dialog.
            8 -> {
                (first as MutableState<String?>).value = (owner as RemoteState).continuationId
                (second as MutableState<Boolean>).value = false
                Unit
            }
            9 -> {
                // A failure to start the chooser, for example when no activity can take it, is
                // swallowed by runCatching, so the share silently does nothing.
                val context = owner as Context
                val shareIntent = Intent("android.intent.action.SEND")
                shareIntent.type = "text/plain"
                shareIntent.putExtra("android.intent.extra.SUBJECT", first as String?)
                shareIntent.putExtra("android.intent.extra.TEXT", second as String?)
                runCatching { context.startActivity(Intent.createChooser(shareIntent, null)) }
                Unit
            }
            // Builds and returns a new view model for the given provider settings and kind,
            // passing it three strings read from resources.
            10 -> {
                val context = second as Context
                val title = context.getString(2131755897)
                val message = context.getString(2131755895)
                val action = context.getString(2131755906)
                RuntimeViewModel(owner as ProviderSettings, first as ProviderKind, title, message, action)
            }
            // The dialog state is cleared first, so it closes even if no provider or client is
            // found. The rename coroutine starts only when both lookups return non-null.
            11 -> {
                (second as MutableState<Any?>).value = null
                val viewModel = owner as RuntimeViewModel
                val name = first as String
                val provider = viewModel.providerLookup(viewModel.providerKind)
                if (provider != null) {
                    val client = viewModel.clientFor(provider)
                    if (client != null) {
                        viewModel.viewModelScope.launch(block = RenameTask(client, name, viewModel, null))
                    }
                }
                Unit
            }
            // Reports the chosen option's id, then clears the selection state.
            12 -> {
                (owner as (String) -> Unit).invoke((first as ProviderOption).id)
                (second as MutableState<Any?>).value = null
                Unit
            }
            // Clears the active preview before opening the node, so the preview of the previous
            // file does not linger.
            13 -> {
                (owner as FilePreviewState).activeFilePreview.value = null
                (first as FileTreeActions).onOpen(second as OpenCodeFileNode)
                Unit
            }
            // A null index means nothing is chosen, so the callback is skipped. Otherwise it
            // receives the index together with the current text, which may be null.
            14 -> {
                val index = owner as Int?
                if (index != null) {
                    (first as (Int, String?) -> Unit).invoke(index, (second as MutableState<String?>).value)
                }
                Unit
            }
            // The callback receives the current selection, which may be null, and then the closing
            // callback runs.
            15 -> {
                (owner as (PathItem?) -> Unit).invoke((second as MutableState<PathItem?>).value)
                (first as () -> Unit).invoke()
                Unit
            }
            16 -> {
                // An empty transcript copies nothing and only shows a toast. A truncated
                // transcript gets a message formatted with its line count, and a complete one gets
                // a fixed message.
                val transcript = TerminalTranscript.build((owner as TerminalUiState).lines)
                val text = transcript.text
                val context = first as Context
                if (text.isEmpty()) {
                    Toast.makeText(context, 2131756492, Toast.LENGTH_SHORT).show()
                } else {
                    (second as ComposeClipboardManager).setText(AnnotatedString(text))
                    val message = if (transcript.truncated) {
                        context.getString(2131756488, transcript.lineCount)
                    } else {
                        context.getString(2131756493)
                    }
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }
                Unit
            }
            17 -> {
                // On SDK R and newer the array is empty, so no runtime permission is requested and
                // the user is sent to the all-files settings screen. Older versions request read
                // permission through the `first` launcher.
                val provider = owner as StoragePermissionHelper
                val settingsLauncher = second as ActivityResultLauncher<Intent>
                val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    emptyArray()
                } else {
                    arrayOf("android.permission.READ_EXTERNAL_STORAGE")
                }
                val permission = permissions.firstOrNull()
                if (permission != null) {
                    (first as ActivityResultLauncher<String>).launch(permission)
                } else {
                    val result = runCatching {
                        val uri = Uri.fromParts("package", provider.context.packageName, null)
                        settingsLauncher.launch(Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", uri))
                    }
                    // Fall back to the general all-files settings screen when the per-app one is unavailable.
                    if (result.exceptionOrNull() != null) {
                        runCatching { settingsLauncher.launch(Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION")) }
                    }
                }
                Unit
            }
            // Reports the chosen path, then clears the selection state.
            18 -> {
                (owner as (String) -> Unit).invoke((first as PathItem).path)
                (second as MutableState<Any?>).value = null
                Unit
            }
            19 -> {
                // Any failure while building or starting the process is turned into null by
                // getOrNull, and the branch then returns null.
                val runner = owner as CommandRunner
                val profile = first as ProotProfile
                val arguments = second as List<String>
                val process = runCatching {
                    val working = runner.baseDir
                    val workspace = File(working, "workspace")
                    workspace.mkdirs()
                    // The host `workspace` folder is passed together with the guest path
                    // "/workspace". The builder keeps stderr separate from stdout.
                    val command = ProotCommands.buildCommand(profile, workspace.absolutePath, arguments, "/workspace")
                    val builder = ProcessRunner.configure(
                        ProcessBuilder(command).directory(working).redirectErrorStream(false)
                    )
                    val environment = builder.environment()
                    val selinuxTmpDir = File(working, "proot-tmp")
                    selinuxTmpDir.mkdirs()
                    environment.putAll(ProotCommands.environment(profile, selinuxTmpDir, runner.homePath()))
                    builder.start()
                }.getOrNull()
                // The output counts only when the command exits cleanly in time; otherwise the process is killed.
                if (process != null) {
                    // 45000 is the limit passed to readOutput. The output counts only when a
                    // result came back, the process then ends within 5 seconds and its exit code
                    // is 0. A nonzero exit returns null without destroying the process.
                    val result = ProcessRunner.readOutput(process, 45000L)
                    if (result != null && process.waitFor(5L, TimeUnit.SECONDS)) {
                        if (process.exitValue() == 0) {
                            return result
                        }
                    } else {
                        runner.destroyProcess(process)
                    }
                }
                null
            }
            20 -> {
                val profile = owner as ProotProfile
                ToolInstaller.install(profile.rootfs, profile.toolchain, (first as InstallTarget).directory, second as (String) -> Unit)
                Unit
            }
            21 -> {
                // The bin folder is created first so its canonical form can be taken. The
                // canonical root and its path plus a trailing separator are handed to each extract
                // call.
                val binDir = File(owner as File, "usr/local/bin")
                val archive = second as File
                val targetTriple = first as String
                // For example, a triple of "x" gives the suffix "package/vendor/x/bin/". An entry
                // named "package/vendor/x/bin/codex" then matches the name "codex" if that name is
                // in CodexBinaries.names.
                val entrySuffix = "package/vendor/$targetTriple/bin/"
                val remaining = CodexBinaries.names.toMutableSet()
                binDir.mkdirs()
                val root = binDir.canonicalFile
                val prefix = root.canonicalPath + File.separator
                a_2(BufferedInputStream(FileInputStream(archive))).use { compressed ->
                    d_2(compressed).use { reader ->
                        var entry = reader.l()
                        // Scanning stops early once every wanted name has been found. Each name is
                        // removed after extraction, so a later duplicate entry is not extracted
                        // again.
                        while (entry != null && remaining.isNotEmpty()) {
                            val entryName = entry.a
                            val matchId = if (entry.c() && entryName!!.startsWith(entrySuffix)) {
                                remaining.firstOrNull { it == entryName.removePrefix(entrySuffix) }
                            } else {
                                null
                            }
                            if (matchId != null) {
                                CodexBinaries.extract(reader, root, prefix, matchId)
                                remaining.remove(matchId)
                            }
                            entry = reader.l()
                        }
                    }
                }
                // Reaching the end of the archive with names still missing throws, and the message
                // lists the full entry paths that were expected.
                check(remaining.isEmpty()) {
                    "Codex tarball does not contain " + remaining.joinToString { entrySuffix + it }
                }
                // The second argument false on setExecutable and setReadable applies the
                // permission to all users, not just the owner.
                for (name in CodexBinaries.names) {
                    val f = File(binDir, name)
                    check(f.isFile) { "Codex reported a successful download but usr/local/bin/$name is missing" }
                    f.setExecutable(true, false)
                    f.setReadable(true, false)
                }
                Unit
            }
            22 -> {
                val repository = first as String
                // The sanitized name keeps only letters, digits, dot, underscore and hyphen, so
                // "my repo" becomes "my_repo". A blank result, or one containing "..", is rejected
                // with exit code 1.
                val name = s_2.E1(repository.trim(), '.', '/')
                val logFixture = Regex("[^a-zA-Z0-9._-]").replace(name, "_")
                if (!logFixture.isBlank() && !logFixture.contains("..")) {
                    val cloner = owner as GitCloneRunner
                    val profile = cloner.profileProvider()
                    // Without a runtime profile the clone reports code 127 with an empty path.
                    if (profile == null) {
                        CloneResult(127, "", "Runtime is not installed")
                    } else {
                        val root = cloner.baseDir
                        val workspace = File(root, "workspace")
                        workspace.mkdirs()
                        val selinuxTmpDir = File(root, "proot-tmp")
                        selinuxTmpDir.mkdirs()
                        val guestWorkspace = "/workspace/$logFixture"
                        val logDir = File(root, "logs")
                        logDir.mkdirs()
                        // The log gets a unique temporary name, so parallel clones do not share a
                        // file. It is deleted in `finally` on every path, including a timeout or a
                        // failed start.
                        val log = File.createTempFile("clone-", ".log", logDir)
                        // Each argument is wrapped in single quotes, and every embedded quote
                        // becomes '\'' so the shell cannot split it. For example, a'b becomes
                        // 'a'\''b'.
                        val url = (second as String).trim().removeSuffix("/")
                        val toolchain = profile.toolchain
                        val command = listOf(
                            toolchain.prootBinary.absolutePath,
                            "--kill-on-exit",
                            "--link2symlink",
                            "-0",
                            "-r",
                            profile.rootfs.absolutePath,
                            "-b",
                            "/dev",
                            "-b",
                            "/proc",
                            "-b",
                            "/sys",
                            "-b",
                            "/system",
                            "-b",
                            workspace.absolutePath + ":/workspace",
                            "-w",
                            "/workspace",
                            "/bin/sh",
                            "-lc",
                            "git clone --depth 1 " + "'" + url.replace("'", "'\\''") + "'" + " " +
                                "'" + guestWorkspace.replace("'", "'\\''") + "'",
                        )
                        try {
                            val builder = ProcessBuilder(command)
                                .redirectErrorStream(true)
                                .redirectOutput(ProcessBuilder.Redirect.to(log))
                            // Clearing the inherited environment first means the guest sees only
                            // the variables built by ProotEnvironment.
                            builder.environment().clear()
                            builder.environment().putAll(
                                ProotEnvironment.build(toolchain.environment(), selinuxTmpDir, cloner.homePath())
                            )
                            val process = builder.start()
                            // On timeout the process is killed forcibly and given 2 seconds to
                            // exit, and code 124 is reported. Otherwise the real exit code is
                            // returned with the log text passed through s_2.y1 with 4000.
                            if (!process.waitFor(cloner.timeoutSeconds, TimeUnit.SECONDS)) {
                                process.destroyForcibly()
                                process.waitFor(2L, TimeUnit.SECONDS)
                                CloneResult(124, guestWorkspace, "Clone timed out")
                            } else {
                                val exitValue = process.exitValue()
                                CloneResult(exitValue, guestWorkspace, s_2.y1(4000, log.readText()))
                            }
                        } finally {
                            log.delete()
                        }
                    }
                } else {
                    CloneResult(1, "", "Invalid repository name: $repository")
                }
            }
            // Loads runtime metadata from the two given files and the installer's metadata.json.
            23 -> RuntimeFiles.loadMetadata(owner as File, first as File, File((second as RuntimeInstaller).baseDir, "metadata.json"))
            24 -> {
                val installer = owner as RuntimeInstaller
                val environmentDir = File(installer.baseDir, "environment")
                val rootfs = File(environmentDir, "rootfs")
                val metadataFile = File(installer.baseDir, "metadata.json")
                // require throws IllegalArgumentException when either the rootfs or the metadata
                // file is missing. When the tools are already full, the parsed metadata is
                // returned unchanged.
                require(rootfs.isDirectory && metadataFile.isFile) { "The Linux environment is not installed" }
                val text = metadataFile.readText()
                val json = installer.json
                var current = json.decodeFromString(LocalRuntimeMetadata.serializer(), text)
                if (!current.hasFullDevelopmentTools()) {
                    val context = installer.context
                    val toolchain = ToolchainResolver(context, installer.baseDir, installer.abi).resolve()
                    // Progress first reports a null fraction, meaning indeterminate, and reports
                    // 1.0 only after the metadata has been saved.
                    val progress = first as (Float?, String, Any?) -> Unit
                    progress(null, context.getString(2131755763), null)
                    if (!current.fullDevelopmentToolsInstalled) {
                        installer.installPackages(rootfs, toolchain, RuntimeInstaller.developmentPackages)
                    }
                    val antigravity = ProviderKind.ANTIGRAVITY
                    // The second rootfs is upgraded only when that provider is present and its
                    // Debian tools are not yet marked installed. `second` is passed through to the
                    // installer as a Boolean-returning function.
                    if (current.has(antigravity) && !current.fullDebianDevelopmentToolsInstalled) {
                        val antigravityRootfs = File(environmentDir, "antigravity-rootfs")
                        require(antigravityRootfs.isDirectory) { "The Antigravity Linux environment is not installed" }
                        AntigravityInstaller(installer.baseDir, installer.abi, installer.mirror, installer.httpClient, toolchain)
                            .install(
                                antigravityRootfs,
                                AntigravityInstaller.basePackages + AntigravityInstaller.extraPackages,
                                second as () -> Boolean,
                            )
                    }
                    // fullDebianDevelopmentToolsInstalled is set to whether that provider is
                    // present, not unconditionally to true.
                    current = current.copy(
                        fullDevelopmentToolsInstalled = true,
                        fullDebianDevelopmentToolsInstalled = current.has(antigravity),
                    )
                    val encoded = json.encodeToString(LocalRuntimeMetadata.serializer(), current)
                    // The new metadata is written beside the environment first and then moved over
                    // the live file with replaceFile, so the live file is never left half-written.
                    File(environmentDir, "metadata.json").writeText(encoded)
                    RuntimeFiles.replaceFile(File(environmentDir, "metadata.json"), metadataFile)
                    progress(1.0f, context.getString(2131755754), null)
                }
                current
            }
            25 -> {
                val runner = owner as ProjectRunner
                val profile = runner.profileProvider()
                var process: Process? = null
                // Without a profile nothing is launched and null is returned.
                if (profile != null) {
                    val commandText = first as String
                    val directory = second as String
                    val working = runner.baseDir
                    val workspace = File(working, "workspace")
                    workspace.mkdirs()
                    val toolchain = profile.toolchain
                    val prefix = CommandHelpers.prootPrefix(toolchain, profile.rootfs, workspace)
                    // The script changes into the quoted directory and exits with 1 if that fails,
                    // so the command never runs in the wrong folder. For example, "src" produces
                    // "cd -- 'src' || exit 1" followed by the command text on the next line.
                    val guestScript = "cd -- " + ProotCommands.shellQuote(directory) + " || exit 1\n" + commandText
                    val command = prefix + listOf("-w", "/root", "/bin/sh", "-lc", guestScript)
                    val baseEnvironment = toolchain.environment()
                    val selinuxTmpDir = File(working, "proot-tmp")
                    selinuxTmpDir.mkdirs()
                    // With Kotlin's map plus the right side wins, so LANG is always C.UTF-8 even
                    // if the built environment already set it.
                    val environment = ProotEnvironment.build(baseEnvironment, selinuxTmpDir, runner.homePath()) +
                        mapOf("LANG" to "C.UTF-8")
                    process = runner.launchProcess(command, environment)
                }
                process
            }
            26 -> {
                // Returns a new search view model. Its browser callback is built with 4, and its
                // initial query is the current text state.
                val application = owner as AndCodeApplication
                val container = application.appContainer()
                SearchViewModel(
                    container,
                    BrowserCallback(first as FileBrowserState, 4, application),
                    LoadChatsCoroutine(application, null),
                    (second as MutableState<String>).value,
                )
            }
            27 -> {
                // The lock job starts only for a non-null session for which containsAny is true,
                // and only while the lock state is still false.
                val session = (first as State<ChatSession?>).value
                if (session != null && session.containsAny()) {
                    val locked = second as MutableState<Boolean>
                    if (!locked.value) {
                        (owner as CoroutineScope).launch(block = ChatSessionLockJob(session, locked, null))
                    }
                }
                Unit
            }
            28 -> {
                (owner as HapticFeedbackHelper).performHaptic(HapticType.TICK)
                // After a tick haptic, the entry's keys go to the callback with the inverted pin
                // flag, so a pinned entry is unpinned and an unpinned one is pinned.
                val entry = second as BrowserEntry
                val keys = CommandHelpers.toKeySet(entry.path)
                (first as (Set<Any?>, Boolean) -> Unit).invoke(keys, !entry.isPinned)
                Unit
            }
            else -> {
                val selection = second as MutableState<Set<String>>
                // Exactly one selected file goes to the single-file callback. An empty or
                // multi-file selection goes to the set callback. The selection is cleared
                // afterwards in both cases.
                val pendingFile = selection.value.singleOrNull()
                if (pendingFile != null) {
                    (owner as (String) -> Unit).invoke(pendingFile)
                } else {
                    (first as (Set<String>) -> Unit).invoke(selection.value)
                }
                selection.value = emptySet()
                Unit
            }
        }
    }
}
