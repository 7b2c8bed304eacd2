/*
 * Builds the Compose pieces of the settings screens and the navigation drawer, plus a few plain
 * helpers used when sending prompts. DrawerContent owns the drawer's short-lived state (selection,
 * search, open menu, rename and delete dialogs) and hands it to DrawerPanel as MutableState
 * objects. It draws its dialogs after the panel so they sit on top. McpScreen reads
 * McpSettingsViewModel's state flow, picks which cards and dialogs to show from it, and sends
 * every edit back through view-model methods. ConnectionsScreen does the same for runtimes, saved
 * connections, discovery and the folder picker. The file helpers stage large prompts and inline
 * attachments under the runtime's workspace folder and rewrite the prompt text to point at those
 * files.
 */
package app.settings2

import com.dalvaro.andcode.R
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.rememberPlatformOverscrollFactory
import androidx.compose.foundation.LocalOverscrollConfiguration
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.OverscrollEffect
import androidx.compose.foundation.clickable
import androidx.compose.foundation.clipScrollableContainer
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalvaro.andcode.core.api.McpServer
import com.dalvaro.andcode.core.api.PromptAttachment
import com.dalvaro.andcode.core.api.PromptRequest
import com.dalvaro.andcode.data.connection.ConnectionProfile
import java.io.File
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.chat.ui.ConnectionDraft
import app.chat.ui.ConnectionsUiState
import app.adb.discovery.FolderPickerState
import app.ui2.DrawerRecentSession
import app.ui.RuntimeDescriptor
import app.ui.RuntimeKind
import app.ui.RuntimeProfile
import app.settings2.RuntimeViewModel
import app.ui.SessionActivity
import androidx.activity.result.ActivityResult
import androidx.emoji2.text.MetadataRepo
import app.storage.StoragePermissionHelper
import app.sync.SessionStore
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.overscroll

/**
 * Every composable and helper lives in the companion object, so callers use them without an
 * instance; only the two abstract callbacks need a subclass.
 */
abstract class McpScreens {

    /**
     * Receives the error when the operation behind onResult fails.
     */
    abstract fun onFailure(error: Throwable)

    /**
     * Receives the successful value; its type is MetadataRepo.
     */
    abstract fun onResult(value: MetadataRepo)

    companion object {

        // Makes a node scrollable with the platform's edge-glow overscroll. When no overscroll
        // configuration is provided it uses a no-op effect. Worked case: a vertical list in a
        // left-to-right layout with reverseDirection false passes true to scrollable.
        @OptIn(ExperimentalFoundationApi::class)
        @Composable
        fun Modifier.scrollableWithOverscroll(
            state: ScrollableState,
            orientation: Orientation,
            enabled: Boolean,
            reverseDirection: Boolean,
            flingBehavior: FlingBehavior?,
            interactionSource: MutableInteractionSource?
        ): Modifier {
            val context = LocalContext.current
            val config = LocalOverscrollConfiguration.current
            val overscrollEffect: OverscrollEffect = if (config != null) {
                // The remembered effect is rebuilt only when the context or the configuration
                // changes, so its edge-effect state survives recomposition.
                rememberPlatformOverscrollFactory(config.glowColor, config.drawPadding).let { remember(context, config) { it.createOverscrollEffect() } }
            } else {
                NoOpOverscrollEffect
            }
            // Horizontal scrolling in right-to-left layouts keeps the requested direction; everything else is flipped.
            val keepDirection = LocalLayoutDirection.current == LayoutDirection.Rtl && orientation != Orientation.Vertical
            // Clipping comes first, then the effect's draw modifier, then scrollable, so the glow
            // draws inside the container's bounds. The same overscrollEffect is given to
            // scrollable so drag deltas left over at the ends reach the glow.
            return this
                .clipScrollableContainer(orientation)
                .overscroll(overscrollEffect)
                .scrollable(
                    state,
                    orientation,
                    overscrollEffect,
                    enabled,
                    if (keepDirection) reverseDirection else !reverseDirection,
                    flingBehavior,
                    interactionSource,
                    null
                )
        }

        // Folder picker dialog driven by FolderPickerState. Navigation goes out through
        // onOpenFolder and onGoUp, and both storage-access launchers report back through
        // onStorageAccessChanged so the caller can reload the listing.
        @Composable
        fun FolderBrowserDialog(
            state: FolderPickerState,
            onOpenFolder: (String) -> Unit,
            onGoUp: () -> Unit,
            onSelect: () -> Unit,
            onDismiss: () -> Unit,
            onStorageAccessChanged: () -> Unit
        ) {
            // Selecting the filesystem root is blocked; the Select button is disabled while the
            // path is "/".
            val isRoot = state.path == "/"

            val context = LocalContext.current
            val permissionHelper = remember(context) { StoragePermissionHelper(context) }
            // Both launchers call onStorageAccessChanged whatever their result is, so the caller
            // re-checks access itself.
            val settingsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { onStorageAccessChanged() }
            val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { onStorageAccessChanged() }
            // StoragePermissionHelper chooses between the two launchers. The lambda is remembered
            // against all three so it is rebuilt only when one of them changes.
            val requestStorageAccess: () -> Unit = remember(permissionHelper, permissionLauncher, settingsLauncher) {
                { permissionHelper.requestAccess(permissionLauncher, settingsLauncher) }
            }

            // The flag is shared with FolderBrowserContent; when it becomes true, the permission
            // dialog below is shown over the picker.
            val showPermissionDialog = remember { mutableStateOf(false) }
            AlertDialog(
                onDismissRequest = onDismiss,
                confirmButton = {
                    TextButton(onClick = onSelect, enabled = !isRoot) { Text("Select") }
                },
                dismissButton = {
                    TextButton(onClick = onDismiss) { Text("Cancel") }
                },
                title = { Text("Choose folder") },
                text = {
                    FolderBrowserContent(
                        onGoUp = onGoUp,
                        onOpenFolder = onOpenFolder,
                        showPermissionDialog = showPermissionDialog,
                        state = state,
                        isRoot = isRoot
                    )
                }
            )
            if (showPermissionDialog.value) {
                // Confirming starts the access request and closes the prompt; the listing
                // refreshes later through onStorageAccessChanged.
                StoragePermissionDialog(
                    onConfirm = {
                        requestStorageAccess()
                        showPermissionDialog.value = false
                    },
                    onDismiss = { showPermissionDialog.value = false }
                )
            }
        }

        // Full-width tappable row with a 20 dp icon and a one-line label. The icon has no content
        // description, so accessibility services read only the label.
        @Composable
        fun ActionRow(icon: ImageVector, label: String, onClick: () -> Unit) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onClick() }
                    .padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                Text(text = label, maxLines = 1)
            }
        }

        // Card for one runtime plus its install/reinstall confirmation. The card ignores taps
        // while busy, and the confirm flag is handed to RuntimeCardContent so the content can open
        // the dialog.
        @Composable
        fun RuntimeCard(
            runtime: RuntimeDescriptor,
            isBusy: Boolean,
            isInstalled: Boolean,
            isSelected: Boolean,
            onClick: () -> Unit,
            onOpenDetails: () -> Unit,
            onConfirm: () -> Unit,
            onCancel: () -> Unit
        ) {
            val menuExpanded = remember { mutableStateOf(false) }
            val showConfirm = remember { mutableStateOf(false) }
            // When the runtime becomes installed the pending confirmation closes on its own. Confirm
            // also clears the flag after calling onConfirm.
            LaunchedEffect(isInstalled) {
                if (isInstalled) showConfirm.value = false
            }
            SettingsCard(
                modifier = Modifier.clickable(enabled = !isBusy) { onClick() }
            ) {
                RuntimeCardContent(isBusy, runtime, menuExpanded, onOpenDetails, isSelected, showConfirm)
            }
            if (showConfirm.value) {
                // Tapping outside is ignored while busy, so the dialog cannot vanish in the middle
                // of an install.
                AlertDialog(
                    onDismissRequest = {
                        if (!isBusy) {
                            onCancel()
                            showConfirm.value = false
                        }
                    },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                onConfirm()
                                showConfirm.value = false
                            },
                            enabled = !isBusy
                        ) {
                            // The wording follows the current install state: "Reinstall" if
                            // installed, "Install" otherwise.
                            Text(if (isInstalled) "Reinstall" else "Install")
                        }
                    },
                    dismissButton = {
                        TextButton(
                            onClick = {
                                onCancel()
                                showConfirm.value = false
                            },
                            enabled = !isBusy
                        ) { Text("Cancel") }
                    },
                    title = { Text("Confirm") },
                    text = { RuntimeConfirmText(runtime, isBusy, isInstalled) }
                )
            }
        }

        // Connections and runtimes screen. It keeps the connection editor, discovery dialog and
        // discovered-server list as local state, and lets the caller's state drive the runtime
        // list and the folder picker.
        @Composable
        fun ConnectionsScreen(
            state: ConnectionsUiState,
            onSelectRuntime: (RuntimeKind) -> Unit,
            onSaveConnection: (ConnectionDraft) -> Unit,
            onDeleteConnection: (String) -> Unit,
            onTestConnection: (ConnectionDraft, (String?) -> Unit) -> Unit,
            onRefresh: () -> Unit,
            onOpenWorkspace: (String) -> Unit,
            onInstallRuntime: () -> Unit,
            onUpdateRuntime: () -> Unit,
            onStopRuntime: () -> Unit,
            onFolderOpen: (String) -> Unit,
            onFolderUp: () -> Unit,
            onFolderSelect: () -> Unit,
            onFolderDismiss: () -> Unit,
            onStorageAccessChanged: () -> Unit,
            onSelectWorkspace: (String) -> Unit,
            onRemoveWorkspace: (String) -> Unit,
            onBrowseWorkspace: (String) -> Unit,
            onBack: () -> Unit
        ) {
            val selectedRuntime = state.runtimes.firstOrNull { it.isSelected }
            // With no runtime selected the screen treats the setup as local.
            val isLocal = if (selectedRuntime != null) selectedRuntime.kind == RuntimeKind.LOCAL else true

            // A non-null draft opens the editor. The import result, the add button and a picked
            // discovered server all set this same state.
            val editingConnection = remember { mutableStateOf<ConnectionDraft?>(null) }
            val showDiscovery = remember { mutableStateOf(false) }
            val isDiscovering = remember { mutableStateOf(false) }
            val discoveredServers = remember { mutableStateOf(emptyList<ConnectionDraft>()) }

            val context = LocalContext.current
            val scope = rememberCoroutineScope()
            // Each import result is turned into a draft, which opens the editor on it right away.
            val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                editingConnection.value = connectionDraftFrom(result)
            }

            Scaffold(
                topBar = { ConnectionsTopBar(onBack) },
                floatingActionButton = { AddConnectionButton(editingConnection) }
            ) { padding ->
                ConnectionsContent(
                    padding = padding,
                    onRefresh = onRefresh,
                    onInstallRuntime = onInstallRuntime,
                    onUpdateRuntime = onUpdateRuntime,
                    onStopRuntime = onStopRuntime,
                    onSelectRuntime = onSelectRuntime,
                    onOpenWorkspace = onOpenWorkspace,
                    onSelectWorkspace = onSelectWorkspace,
                    onRemoveWorkspace = onRemoveWorkspace,
                    onBrowseWorkspace = onBrowseWorkspace,
                    showDiscovery = showDiscovery,
                    discoveredServers = discoveredServers,
                    isDiscovering = isDiscovering,
                    editingConnection = editingConnection,
                    context = context,
                    scope = scope,
                    importLauncher = importLauncher,
                    state = state,
                    isLocal = isLocal
                )
            }

            val editing = editingConnection.value
            if (editing != null) {
                // A draft whose id matches a saved connection is an edit, so only then is a Delete
                // action offered.
                val isExisting = state.connections.any { it.id == editing.id }
                val onDelete: (() -> Unit)? = if (isExisting) {
                    {
                        onDeleteConnection(editing.id)
                        editingConnection.value = null
                    }
                } else {
                    null
                }
                // Saving and deleting both close the editor after calling back. Testing is passed
                // through unchanged, with its result callback.
                ConnectionEditDialog(
                    draft = editing,
                    onDismiss = { editingConnection.value = null },
                    onSave = { draft ->
                        onSaveConnection(draft)
                        editingConnection.value = null
                    },
                    onDelete = onDelete,
                    onTest = onTestConnection
                )
            }

            if (showDiscovery.value) {
                // This dialog has no confirm action, only Close. Picking a server is handled
                // inside DiscoveredServerList through the shared editor and visibility states.
                AlertDialog(
                    onDismissRequest = { showDiscovery.value = false },
                    confirmButton = {},
                    dismissButton = {
                        TextButton(onClick = { showDiscovery.value = false }) { Text("Close") }
                    },
                    title = { Text("Nearby servers") },
                    text = {
                        DiscoveredServerList(isDiscovering, discoveredServers, editingConnection, showDiscovery)
                    }
                )
            }

            val folderPicker = state.folderPicker
            // Visibility is owned by the caller's folder picker state, not by this screen.
            if (folderPicker.visible) {
                FolderBrowserDialog(
                    folderPicker,
                    onFolderOpen,
                    onFolderUp,
                    onFolderSelect,
                    onFolderDismiss,
                    onStorageAccessChanged
                )
            }
        }

        // Writes to a hidden ".<name>.tmp" file in the same directory, then renames it over the
        // target, so readers never see a half-written file. If the rename fails, check throws
        // IllegalStateException and the temp file is left behind.
        fun writeAtomically(file: File, text: String) {
            val temp = File(file.parentFile, "." + file.name + ".tmp")
            temp.writeText(text)
            check(temp.renameTo(file)) { "Cannot replace " + file.name }
        }

        // Rewrites a prompt so the agent inside the runtime can reach large or attached content
        // through files under runtimeDirectory/workspace. Paths in the returned text start at
        // /workspace. The prompt is checked first, so when attachments are also present the
        // rewritten file reference becomes the message body.
        fun preparePromptFiles(
            runtimeDirectory: File,
            sessionId: String,
            timestamp: Long,
            prompt: String,
            attachments: List<PromptAttachment>
        ): String {
            var text = prompt
            // The limit counts UTF-8 bytes, not characters. For example, 60,000 two-byte
            // characters are 120,000 bytes and go to a file.
            val bytes = text.toByteArray(Charsets.UTF_8)
            // Very long prompts are handed over as a file the agent is told to read.
            if (bytes.size > 100000) {
                val sessionDir = sessionDirectoryName(sessionId)
                val promptDir = File(runtimeDirectory, "workspace/.andcode-prompts/$sessionDir")
                // mkdirs returns false when the directory already exists, so isDirectory lets a
                // later prompt in the same session reuse it.
                check(promptDir.mkdirs() || promptDir.isDirectory) { "Cannot create Antigravity prompt directory" }
                // A random file name keeps several long prompts in one session from overwriting
                // each other.
                val promptFile = File(promptDir, "${UUID.randomUUID()}.md")
                promptFile.writeText(text, Charsets.UTF_8)
                text = "Read the entire file at " +
                    "/workspace/.andcode-prompts/" + sessionDir + "/" + promptFile.name +
                    " and treat its contents as the user's message."
            }
            if (attachments.isNotEmpty()) {
                val sessionDir = sessionDirectoryName(sessionId)
                // Each send gets its own timestamp folder, so files with the same name from
                // different messages stay apart.
                val attachmentDir = File(runtimeDirectory, "workspace/.andcode-attachments/$sessionDir/$timestamp")
                check(attachmentDir.mkdirs() || attachmentDir.isDirectory) {
                    "Cannot create Antigravity attachment directory"
                }
                // Every attachment becomes one line placed before the message, in attachment
                // order.
                val lines = attachments.mapIndexed { index, attachment ->
                    val data = attachment.url.substringAfter(";base64,", "")
                    // Only base64 data URLs are accepted. Any other URL, or an empty payload after
                    // ";base64,", throws IllegalArgumentException.
                    require(attachment.url.startsWith("data:") && data.isNotEmpty()) {
                        "Antigravity requires an inline attachment"
                    }
                    // The limit applies to the base64 text. Decoded, that is at most three
                    // quarters as many bytes, about 26.2 million.
                    require(data.length <= 34952536) { "Antigravity attachment is too large" }
                    // Characters outside letters, digits, dot, underscore and hyphen become
                    // underscores. "my file (1).png" becomes "my_file__1_.png" and is stored as
                    // "0-my_file__1_.png" for the first attachment.
                    var name = Regex("[^A-Za-z0-9._-]").replace(attachment.filename, "_")
                    if (name.isBlank()) {
                        name = "attachment-$index"
                    }
                    val file = File(attachmentDir, "$index-$name")
                    // The standard decoder throws IllegalArgumentException on characters that are
                    // not valid base64.
                    file.writeBytes(Base64.getDecoder().decode(data))
                    val path = "/workspace/.andcode-attachments/$sessionDir/$timestamp/${file.name}"
                    // Images and PDFs are referenced with "@path". Any other type gets a sentence
                    // telling the agent to read the file as context.
                    if (!attachment.mime.startsWith("image/") && attachment.mime != "application/pdf") {
                        "Read the attached file at $path and use it as context for the message below."
                    } else {
                        "@$path"
                    }
                }
                // Attachment lines come first and the prompt last, joined with newlines.
                text = (lines + text).joinToString("\n")
            }
            return text
        }

        // Turns a session id into a single safe path segment. "a/b" becomes "a_b", while "", "."
        // and ".." all become "_", so the result can never point outside the parent folder.
        fun sessionDirectoryName(sessionId: String): String {
            val sanitized = Regex("[^A-Za-z0-9._-]").replace(sessionId, "_")
            return sanitized.takeIf { it.isNotEmpty() && it != "." && it != ".." } ?: "_"
        }

        // One-line preview of a message. It takes the first non-blank line after trimming, cuts it
        // to 160 characters and adds an ellipsis only when it was cut. A 200-character line gives
        // 160 characters plus "…". Blank text gives a placeholder string.
        @Composable
        fun summaryLine(text: String): String {
            val line = text.lineSequence().map(String::trim).firstOrNull { it.isNotBlank() } ?: ""
            val preview = line.take(160)
            return if (preview.isBlank()) {
                stringResource(R.string.message_preview_empty)
            } else if (preview.length < line.length) {
                preview + "\u2026"
            } else {
                preview
            }
        }

        // An end index equal to size is allowed. With size 5, toIndex 5 passes and 6 throws
        // IndexOutOfBoundsException.
        fun checkToIndex(toIndex: Int, size: Int) {
            if (toIndex > size) {
                throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
            }
        }

        // Runs the store write on the IO dispatcher. The caller suspends until the write returns,
        // and any exception reaches the caller.
        suspend fun persistSessionValue(store: SessionStore, key: String, value: String) {
            withContext(Dispatchers.IO) {
                store.write(key, value)
            }
        }

        fun sameValue(first: Int, second: Int): Boolean = first == second

        // Reads a Parcelable from a bundle in two ways depending on the API level. Below 34 it
        // uses the deprecated untyped getParcelable.
        @Suppress("DEPRECATION")
        fun parcelableFromBundle(key: String, bundle: Bundle): Any? {
            // On API 34 and above the lookup is the typed getParcelable with the same key and
            // bundle.
            if (Build.VERSION.SDK_INT >= 34) {
                return bundle.getParcelable(key, ActivityResult::class.java)
            }
            // Below API 34 the value is returned only when it is an instance of ActivityResult's class. A
            // missing key or a value of another type gives null.
            val resultClass = ActivityResult::class.java
            val parcelable = bundle.getParcelable<Parcelable>(key)
            return if (!resultClass.isInstance(parcelable)) null else parcelable
        }

        // Turns a session's activity into status text. Running formats runningTextRes with the
        // activity's name. Reply shows the summaryLine preview of its text. Waiting and Idle both
        // show idleTextRes.
        @Composable
        fun sessionActivityText(activity: SessionActivity, runningTextRes: Int, idleTextRes: Int): String =
            when (activity) {
                is SessionActivity.Running -> stringResource(runningTextRes, activity.name)
                // Thinking has a fixed string that ignores both resource parameters.
                SessionActivity.Thinking -> stringResource(R.string.session_activity_thinking)
                is SessionActivity.Reply -> summaryLine(activity.text)
                is SessionActivity.Waiting -> stringResource(idleTextRes)
                SessionActivity.Idle -> stringResource(idleTextRes)
            }
    }
}
