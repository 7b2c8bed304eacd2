/*
 * Performs one of many small UI and runtime actions behind a single one-argument function type.
 * `kind` selects the branch, and `owner` and `extra` carry the objects that branch captured. Each
 * branch casts its inputs to the exact types it expects, so a caller must pair `kind` with
 * matching objects or get a `ClassCastException`. Most branches return `Unit`. Branch 0 returns a
 * package name or null, branch 6 returns a Boolean, branch 12 returns a process id or null, and
 * branch 13 returns a new `EffectDisposer`.
 */
package app.actions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.navigation.NavController

import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.R

import app.chat.ChatComposables
import app.chat.ChatMessage
import app.chat.ChatUiState
import app.chat.FeedEntryItem
import app.chat.MessageFeed
import app.chat.MessageFeedLoadingEarlier
import app.chat.MessageFeedLoadingLater

import app.schedule.ConfigApplier
import app.schedule.ScheduleState

import app.settings.AppSettingsRepository
import app.settings.ModelDownloadEvent
import app.settings.ModelDownloadFinished
import app.settings.ModelDownloadProgress
import app.settings.ModelDownloading
import app.settings.ModelReady
import app.settings.ModelStateStore
import app.settings.VoiceSettings
import app.settings2.ProviderSettingsViewModel
import app.settings2.OAuthState

import app.adb.discovery.WorkspaceViewModel

import app.runtime.AntigravityBackend
import app.runtime.PermissionMode
import app.runtime.ProotProfile
import app.runtime.RuntimeSetup
import app.runtime.RuntimeTask
import app.runtime.StartupCommands

import app.processes.ProcessItem
import app.processes.ProcessListState

import app.terminal.LogLine

import app.links.ExternalLinks

import app.ui.EffectDisposer
import app.ui.ScreenController

import app.state.RemoteState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import java.io.File

@Suppress("UNCHECKED_CAST")
internal class ActionDispatcher(
    private val owner: Any?,
    private val kind: Int,
    private val extra: Any?,
) : (Any?) -> Any? {
    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    override fun invoke(p1: Any?): Any? =
        when (kind) {
            0 -> {
            val apkGuestPath = p1 as String
            val application = owner as AndCodeApplication
            val workspaceDir = extra as File
            // The guest path is cut after "/workspace/" and resolved under the host workspace
            // directory. For example, "/root/workspace/app/out.apk" becomes
            // workspaceDir/app/out.apk. A path without that marker is used whole as a relative
            // path. The result is null when the file is missing or the archive cannot be read.
            File(workspaceDir, apkGuestPath.substringAfter("/workspace/")).let { apk ->
            if (apk.isFile) {
            @Suppress("DEPRECATION")
                application.packageManager.getPackageArchiveInfo(apk.path, 0)?.packageName
            } else {
                null
            }
            }
        }

            1 -> {
            val application = owner as AndCodeApplication
            val startupCommands = extra as StartupCommands
            val profile = p1 as ProotProfile
            // Each setup step runs in its own `runCatching`. A failure while writing provider
            // credentials, custom providers or git credentials is ignored and does not stop the
            // later steps.
            kotlin.runCatching { application.providerCredentials.writeTo(profile.rootDir) }
            kotlin.runCatching { application.customProviders.writeTo(profile.rootDir) }
            kotlin.runCatching {
                val setup =
                    RuntimeSetup(profile.rootDir, 2, AppValueSupplier(application, 21))
                // Git credentials are written only when a non-blank token exists. Otherwise any
                // stored ones are cleared.
                if (application.gitSettings().token().isNullOrBlank()) {
                    setup.clearGitCredentials()
                } else {
                    setup.writeGitCredentials()
                }
            }
            kotlin.runCatching {
                val thread = Thread(RuntimeTask(startupCommands, 8, profile), "startup-commands")
                // As a daemon thread, the startup-command runner does not keep the process alive
                // on its own.
                thread.isDaemon = true
                thread.start()
            }
            Unit
        }

            2 -> {
            val richContentHost = owner as Y3.e_2
            val runnable = extra as Runnable
            // Cancels the pending `Runnable` so it never runs after this point.
            richContentHost.j.removeCallbacks(runnable)
        }

            3 -> {
            val scope = p1 as LazyListScope
            val feed = owner as MessageFeed
            val selection = extra as MutableState<Any?>
            // The header appears only while earlier entries are loading, and the footer only while
            // later ones are.
            if (feed is MessageFeedLoadingEarlier) {
                scope.item(content = ChatComposables.feedHeader)
            }
            val entries = feed.entries()
            // Entries are keyed by id so Compose keeps each item's state when the list changes.
            // Lazy list keys must be unique, so two entries with the same id would fail.
            scope.items(entries, key = { it.id }) { entry ->
                FeedEntryItem(entry, feed, selection)
            }
            if (feed is MessageFeedLoadingLater) {
                scope.item(content = ChatComposables.feedFooter)
            }
            Unit
        }

            4 -> {
            val uris = p1 as List<Uri>
            val onUris = extra as suspend (List<Uri>) -> Unit
            (owner as CoroutineScope).launch { onUris(uris) }
            Unit
        }

            5 -> {
            val pictureIndex = p1 as Int
            val overlayState = owner as ChatUiState
            val onPicturePartClick = extra as (Int) -> Unit
            // Position among image attachments only, mapped back to the full attachment index
            listOfNotNull(overlayState.attachments.indices.filter {
                overlayState.attachments[it].mime.startsWith(
                    "image/"
                )
            }.getOrNull(pictureIndex)).let { imageIndexes ->
            imageIndexes.firstOrNull()?.let { onPicturePartClick.invoke(it) }
        }
            Unit
        }

            6 -> {
            // True only for a settled, non-empty message whose id is in the owner set and not in
            // the extra set.
            val message = p1 as ChatMessage
        (!message.pending && message.parts.isNotEmpty() && message.id in (owner as Set<*>) && message.id !in (extra as Set<*>))
        }

            7 -> {
            (owner as g4.c_2).f((extra as g4.b_2).i)
            Unit
        }

            8 -> {
            val newText = p1 as String
            val state = owner as ScheduleState
            val errorState = extra as MutableState<Boolean>
            // The label is always stored. The error flag is set only for non-blank text that
            // `resolveTimeZone` cannot resolve, so clearing the text also clears the error.
            state.label.value = newText
            errorState.value =
                newText.isNotBlank() && ConfigApplier.resolveTimeZone(newText) == null
            Unit
        }

            9 -> {
            val scope = p1 as LazyListScope
            val state = owner as ProcessListState
            val onSelect = extra as (Any?) -> Unit
            scope.items(state.processes, key = { it.id }) { process ->
                ProcessItem(process, state, onSelect)
            }
            Unit
        }

            10 -> {
            val event = p1 as ModelDownloadEvent
            val store = owner as ModelStateStore
            val language = extra as VoiceSettings
            // Progress is downloaded divided by total, clamped to 0 through 1. For example, 50 of
            // 200 bytes gives 0.25. A missing or zero total gives null progress instead of
            // dividing by zero.
            store.update(
            language,
            when (event) {
            is ModelDownloadProgress ->
                    ModelDownloading(
                        event.totalBytes
                            ?.takeIf { it > 0L }
                            ?.let { total ->
                                (event.downloadedBytes.toFloat() / total).coerceIn(0f, 1f)
                            }
                    )

            ModelDownloadFinished -> ModelReady
        }
        )
            Unit
        }

            11 -> {
            val line = p1 as LogLine
            val text = line.text.trim().toString()
            // Blank lines copy nothing and show no toast.
            if (text.isNotEmpty()) {
                (owner as ClipboardManager).setText(AnnotatedString(text))
                Toast.makeText(extra as Context, 2131756490, Toast.LENGTH_SHORT).show()
            }
            Unit
        }

            12 -> {
            // A /proc/<pid> entry matches when its command line contains both fragments
            val procDir = p1 as File
            // Only directories with a numeric name qualify, and the result is that number as a
            // pid. Arguments in `cmdline` are separated by NUL bytes, which become spaces so both
            // fragments can be searched in one string. A cmdline that cannot be read gives null.
            procDir.name.toLongOrNull()?.takeIf {
                val cmdline = runCatching {
                    File(procDir, "cmdline").readBytes()
                        .toString(Charsets.UTF_8)
                        .replace('\u0000', ' ')
                }.getOrNull()
                cmdline != null &&
                    cmdline.contains(owner as String) &&
                    cmdline.contains((extra as String?)!!)
            }
        }

            13 -> {
            EffectDisposer(owner as ScreenController, 11, extra as MutableState<Any?>)
        }

            14 -> {
            val serverPath = p1 as String
            val workspace = owner as WorkspaceViewModel
            val state = extra as OAuthState
            // The server is added and persisted before the session is reset. The path becomes the
            // title only when no title is set yet.
            workspace.addServer(serverPath)
            workspace.persist()
            state.resetSession()
            state.setTitleIfUnset(serverPath)
            Unit
        }

            15 -> {
            val granted = p1 as Boolean
            val state = extra as MutableState<Boolean>
            state.value = granted
            // The grant is always recorded. The POST_NOTIFICATIONS runtime permission exists only
            // from API 33, so it is requested only there and only after a grant.
            if (granted && Build.VERSION.SDK_INT >= 33) {
                (owner as ActivityResultLauncher<String>)
                    .launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            Unit
        }

            16 -> {
            val mode = p1 as PermissionMode
            val controller = (owner as AndCodeApplication).antigravityController
            val sessionId = (extra as State<ChatUiState>).value.sessionId
            val backend = controller.backend as AntigravityBackend
            // The in-memory mode changes first. The file write that follows may fail silently, and
            // the flow keeps the new value even then.
            backend.permissionModeFlow.value = mode
            val modeFile = backend.permissionModeFile
            runCatching {
                modeFile.parentFile?.mkdirs()
                modeFile.writeText(mode.name)
            }
            // The session record is updated and saved only when a current session id exists and
            // the store already holds a record for it.
            if (sessionId != null) {
                val store = backend.sessionStore
                val sessions = store.sessions
                val record = sessions[sessionId]
                if (record != null) {
                    sessions[sessionId] = record.copy(permissionMode = mode.name)
                    store.save()
                }
            }
            Unit
        }

            17 -> {
            val lang = p1 as String
            val repo = owner as AppSettingsRepository
            val localContext = extra as Context
        repo.setLanguage(lang)
            (localContext as? Activity)?.recreate()
            Unit
        }

            18 -> {
            val requestBit = p1 as VoiceSettings
            val composableContent = owner as ProviderSettingsViewModel
            val expanded = extra as () -> Unit
        // The language is selected before the callback runs. The callback's result is the branch
        // result.
        composableContent.providerClient.selectLanguage(requestBit.id)
            expanded.invoke()
        }

            19 -> {
            val requestedUrl = p1 as String
            val context = owner as Context
            // If the link cannot be opened, the screen shows the chat error text. A blank string
            // clears the message instead, because it becomes null.
            if (!ExternalLinks.open(context, requestedUrl)) {
                val message = context.getString(R.string.chat_error_title).takeIf { it.isNotBlank() }
                val viewModel = extra as ProviderSettingsViewModel
                viewModel.uiState.update { it.copy(errorMessage = message) }
            }
            Unit
        }

            else -> {
            val remoteState = p1 as RemoteState
            val onWorkspaceChange = owner as (RemoteState) -> Unit
            val navController = extra as NavController
        // The callback runs before navigation, so the detail screen sees the chosen workspace.
        onWorkspaceChange.invoke(remoteState)
            navController.navigate("workspace-detail")
        }
        }
}
