/*
 * The pieces McpScreens' connections screen, runtime card and folder picker call: the screen's
 * top bar, add button and body (runtimes, on-device workspace folders, saved server connections,
 * nearby servers and import), the connection editor, the nearby-server list and its discovery
 * (OpenCode servers started with --mdns announce themselves as "opencode-<port>" _http._tcp
 * services), the runtime card's content and install text, the folder list and the storage
 * permission prompt, and the overscroll effect that does nothing (scrollableWithOverscroll).
 */
package app.settings2

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.OverscrollEffect
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import app.adb.discovery.FolderPickerState
import app.chat.ui.ConnectionDraft
import app.chat.ui.ConnectionsUiState
import app.ui.RuntimeDescriptor
import app.ui.RuntimeKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import settings.ConnectionFields

/** An overscroll effect that shows nothing: scrolls and flings pass straight through. */
object NoOpOverscrollEffect : OverscrollEffect {
    /**
     * Passes the whole delta to the real scroll and returns only what that scroll consumed, so the
     * effect keeps nothing for itself and any leftover delta is simply dropped instead of being
     * drawn as a stretch or glow.
     */
    override fun applyToScroll(delta: Offset, source: NestedScrollSource, performScroll: (Offset) -> Offset): Offset =
        performScroll(delta)

    /**
     * The remaining velocity that performFling hands back is ignored, so no overscroll animation
     * follows a fling that hits the end of the content.
     */
    override suspend fun applyToFling(velocity: Velocity, performFling: suspend (Velocity) -> Velocity) {
        performFling(velocity)
    }

    /**
     * Always false, because this effect never starts an animation of its own.
     */
    override val isInProgress: Boolean get() = false
}

/** The folder picker's body: the path with Up, the folders (a tap opens one), or why none show. */
@Composable
internal fun FolderBrowserContent(
    onGoUp: () -> Unit,
    onOpenFolder: (String) -> Unit,
    showPermissionDialog: MutableState<Boolean>,
    state: FolderPickerState,
    isRoot: Boolean,
) {
    // The path gets weight 1f and one line, so a long path is cut off while the Up button keeps
    // its place at the end of the row.
    Column {
        Row {
            Text(state.path, Modifier.weight(1f).padding(vertical = 12.dp), maxLines = 1)
            // Up is disabled when the caller reports the root; the picker itself does not compute
            // this.
            TextButton(onClick = onGoUp, enabled = !isRoot) { Text("Up") }
        }
        // These checks are independent, so the progress bar, the not-installed notice and the
        // storage button can show together.
        if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (state.unavailable) Text("The on-device runtime is not installed.")
        // Without device storage the picker offers the access request.
        if (!state.deviceStorageAvailable) {
            // The button only raises the caller's flag; showing StoragePermissionDialog and asking
            // for access are up to whoever reads that flag.
            TextButton(onClick = { showPermissionDialog.value = true }) { Text("Allow storage access") }
        }
        // The list is capped at 320dp so it stays bounded inside the surrounding layout; longer
        // folder lists scroll within it.
        LazyColumn(Modifier.heightIn(max = 320.dp)) {
            // onOpenFolder receives the bare folder name, not a full path; joining it to
            // state.path is the caller's job.
            items(state.directories) { name ->
                Text(name, Modifier.fillMaxWidth().clickable { onOpenFolder(name) }.padding(vertical = 10.dp))
            }
        }
    }
}

@Composable
internal fun StoragePermissionDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // The dialog never closes itself: Allow calls only onConfirm, while Cancel and outside taps
    // both call onDismiss, so the caller must clear its own visibility state.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text("Allow") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Storage access") },
        text = { Text("Allow access to the device's storage to pick folders from it.") },
    )
}

/** A runtime card's body: name, state, and a menu with details and install (which asks first). */
@Composable
internal fun RuntimeCardContent(
    isBusy: Boolean,
    runtime: RuntimeDescriptor,
    menuExpanded: MutableState<Boolean>,
    onOpenDetails: () -> Unit,
    isSelected: Boolean,
    showConfirm: MutableState<Boolean>,
) {
    Row {
        Column(Modifier.weight(1f)) {
            Text(runtime.name)
            // The first matching case wins: busy beats everything, then an uninstalled local
            // runtime, then selection. For example, a selected local runtime that is not installed
            // shows "Not installed", and a remote runtime that is not selected shows an empty
            // line.
            Text(
                when {
                    isBusy -> "Installing…"
                    runtime.kind == RuntimeKind.LOCAL && !runtime.isInstalled -> "Not installed"
                    isSelected -> "Selected"
                    else -> ""
                }
            )
        }
        // The menu's open state lives in the caller's MutableState, and every item closes it
        // before acting.
        IconButton(onClick = { menuExpanded.value = true }) { Icon(Icons.Filled.MoreVert, null) }
        DropdownMenu(expanded = menuExpanded.value, onDismissRequest = { menuExpanded.value = false }) {
            DropdownMenuItem(text = { Text("Details") }, onClick = { menuExpanded.value = false; onOpenDetails() })
            // Install and Reinstall appear only for local runtimes, are labelled by isInstalled,
            // and are disabled while an install runs.
            if (runtime.kind == RuntimeKind.LOCAL) {
                DropdownMenuItem(
                    text = { Text(if (runtime.isInstalled) "Reinstall" else "Install") },
                    enabled = !isBusy,
                    onClick = { menuExpanded.value = false; showConfirm.value = true },
                )
            }
        }
    }
    // The bar sits under the whole row and shows beside the "Installing…" status text.
    if (isBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
}

@Composable
internal fun RuntimeConfirmText(runtime: RuntimeDescriptor, isBusy: Boolean, isInstalled: Boolean) {
    Column {
        // The wording follows the isInstalled argument, not runtime.isInstalled, so the caller
        // decides between Install and Reinstall.
        Text((if (isInstalled) "Reinstall " else "Install ") + runtime.name + " on this device?")
        // The progress bar stays inside the confirmation while the install is running.
        if (isBusy) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 12.dp))
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ConnectionsTopBar(onBack: () -> Unit) {
    // The back arrow only calls onBack; leaving the screen is the caller's job.
    TopAppBar(
        title = { Text("Connections") },
        navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
    )
}

/** Opens the editor on an empty connection. */
@Composable
internal fun AddConnectionButton(editingConnection: MutableState<ConnectionDraft?>) {
    // This replaces whatever draft is being edited, because the editor is driven by this one state
    // value.
    FloatingActionButton(onClick = { editingConnection.value = ConnectionDraft() }) { Icon(Icons.Filled.Add, "Add connection") }
}

/** A connection handed back by a code scanner: its text is the server's address. */
internal fun connectionDraftFrom(result: ActivityResult): ConnectionDraft? =
    result.data?.getStringExtra("SCAN_RESULT")?.takeIf { it.isNotBlank() }?.let { ConnectionDraft(url = it.trim()) }

/**
 * The screen's body: the runtimes; for the on-device runtime its workspace folders (select, open,
 * remove, add through the folder picker) and Stop; for a server the saved connections (a tap
 * edits one), nearby servers and import.
 */
@Composable
internal fun ConnectionsContent(
    padding: PaddingValues,
    onRefresh: () -> Unit,
    onInstallRuntime: () -> Unit,
    onUpdateRuntime: () -> Unit,
    onStopRuntime: () -> Unit,
    onSelectRuntime: (RuntimeKind) -> Unit,
    onOpenWorkspace: (String) -> Unit,
    onSelectWorkspace: (String) -> Unit,
    onRemoveWorkspace: (String) -> Unit,
    onBrowseWorkspace: (String) -> Unit,
    showDiscovery: MutableState<Boolean>,
    discoveredServers: MutableState<List<ConnectionDraft>>,
    isDiscovering: MutableState<Boolean>,
    editingConnection: MutableState<ConnectionDraft?>,
    context: Context,
    scope: CoroutineScope,
    importLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    state: ConnectionsUiState,
    isLocal: Boolean,
) {
    // The scaffold's padding comes first and then 16dp at each side, with 8dp between entries.
    LazyColumn(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Details is wired to onRefresh, so opening it reloads the screen state. Confirm runs
        // update for an installed runtime and install otherwise, and Cancel does nothing further.
        items(state.runtimes) { runtime ->
            McpScreens.RuntimeCard(
                runtime, runtime.isBusy, runtime.isInstalled, runtime.isSelected,
                onClick = { onSelectRuntime(runtime.kind) },
                onOpenDetails = onRefresh,
                onConfirm = if (runtime.isInstalled) onUpdateRuntime else onInstallRuntime,
                onCancel = {},
            )
        }
        // isLocal picks exactly one section: the local workspace folders or the saved server
        // connections, never both.
        if (isLocal) {
            // The "Selected" line appears only on the path equal to state.selectedWorkspace. A tap
            // on the row selects it, while Open and Remove act on that same path.
            items(state.workspaces) { path ->
                ListItem(
                    headlineContent = { Text(path) },
                    supportingContent = if (path == state.selectedWorkspace) ({ Text("Selected") }) else null,
                    trailingContent = {
                        Row {
                            TextButton(onClick = { onOpenWorkspace(path) }) { Text("Open") }
                            IconButton(onClick = { onRemoveWorkspace(path) }) { Icon(Icons.Filled.Delete, "Remove") }
                        }
                    },
                    modifier = Modifier.clickable { onSelectWorkspace(path) },
                )
            }
            item {
                Row {
                    // The picker starts at the selected workspace, or at "/" when none is
                    // selected.
                    TextButton(onClick = { onBrowseWorkspace(state.selectedWorkspace ?: "/") }) { Text("Add folder") }
                    TextButton(onClick = onStopRuntime) { Text("Stop") }
                }
            }
        } else {
            // Tapping a profile copies it into a draft that includes its id, so the editor works
            // on that saved connection. A null password becomes "".
            items(state.connections) { profile ->
                ListItem(
                    headlineContent = { Text(profile.name) },
                    supportingContent = { Text(profile.baseUrl) },
                    modifier = Modifier.clickable {
                        editingConnection.value = ConnectionDraft(profile.id, profile.name, profile.baseUrl, profile.username, profile.password.orEmpty())
                    },
                )
            }
            item {
                Row {
                    // The list is cleared and marked as discovering before the search is launched,
                    // so it opens empty with a progress bar. When discovery returns, after about
                    // three seconds plus the resolves, the results replace the list and the flag
                    // is cleared.
                    TextButton(onClick = {
                        showDiscovery.value = true
                        isDiscovering.value = true
                        discoveredServers.value = emptyList()
                        scope.launch {
                            discoveredServers.value = discoverOpenCodeServers(context)
                            isDiscovering.value = false
                        }
                    }) { Text("Nearby servers") }
                    TextButton(onClick = {
                        try {
                            // The scan result comes back through importLauncher. If no app handles
                            // this intent, launch throws ActivityNotFoundException and a toast
                            // explains it instead of crashing.
                            importLauncher.launch(Intent("com.google.zxing.client.android.SCAN"))
                        } catch (_: ActivityNotFoundException) {
                            Toast.makeText(context, "No code scanner app is installed.", Toast.LENGTH_SHORT).show()
                        }
                    }) { Text("Import") }
                }
            }
        }
    }
}

/**
 * Looks for OpenCode servers on the local network for three seconds and resolves each one found
 * to its address; none when the network service is unavailable.
 */
internal suspend fun discoverOpenCodeServers(context: Context): List<ConnectionDraft> {
    // Without the network service discovery manager, the search ends at once with no servers.
    val nsd = context.getSystemService(NsdManager::class.java) ?: return emptyList()
    // The listener callbacks add to this list on another thread, so every read and write
    // synchronizes on it.
    val found = mutableListOf<NsdServiceInfo>()
    val listener = object : NsdManager.DiscoveryListener {
        override fun onServiceFound(info: NsdServiceInfo) {
            // Only names starting with "opencode-" are kept, so "opencode-4096" is kept and any
            // other _http._tcp service is ignored.
            if (info.serviceName.startsWith("opencode-")) synchronized(found) { found.add(info) }
        }
        // Lost services and failed starts or stops are ignored: a server lost during the window
        // stays in the list, and a failed start simply finds nothing.
        override fun onServiceLost(info: NsdServiceInfo) = Unit
        override fun onDiscoveryStarted(type: String) = Unit
        override fun onDiscoveryStopped(type: String) = Unit
        override fun onStartDiscoveryFailed(type: String, code: Int) = Unit
        override fun onStopDiscoveryFailed(type: String, code: Int) = Unit
    }
    // If starting discovery throws, the function returns no servers without waiting.
    runCatching { nsd.discoverServices("_http._tcp", NsdManager.PROTOCOL_DNS_SD, listener) }.getOrElse { return emptyList() }
    // The three-second window is the whole search. Stopping sits in finally so the listener is
    // unregistered even when the coroutine is cancelled during the delay, and any error from
    // stopping is swallowed.
    try {
        delay(3000)
    } finally {
        runCatching { nsd.stopServiceDiscovery(listener) }
    }
    // One resolve at a time: the platform refuses a second while one runs.
    return synchronized(found) { found.toList() }.mapNotNull { info ->
        suspendCancellableCoroutine<ConnectionDraft?> { continuation ->
            @Suppress("DEPRECATION")
            nsd.resolveService(info, object : NsdManager.ResolveListener {
                // A failed resolve resumes with null, and mapNotNull then drops that service.
                override fun onResolveFailed(info: NsdServiceInfo, code: Int) = continuation.resume(null)
                override fun onServiceResolved(info: NsdServiceInfo) {
                    @Suppress("DEPRECATION")
                    val host = info.host?.hostAddress?.substringBefore('%')?.let { if (':' in it) "[$it]" else it }
                    // A missing host gives null and is dropped. After all resolves, servers
                    // announced more than once collapse to one per url.
                    continuation.resume(host?.let { ConnectionDraft(name = info.serviceName, url = "http://$it:${info.port}/") })
                }
            })
        }
    }.distinctBy { it.url }
}

/** Edits one connection: its fields, Test (null means the server answered), Save, and Delete for a saved one. */
@Composable
internal fun ConnectionEditDialog(
    draft: ConnectionDraft,
    onDismiss: () -> Unit,
    onSave: (ConnectionDraft) -> Unit,
    onDelete: (() -> Unit)?,
    onTest: (ConnectionDraft, (String?) -> Unit) -> Unit,
) {
    // Both states are keyed on draft, so passing a new draft resets the edited form and clears any
    // old test result. Edits stay in form until Save hands it to onSave.
    var form by remember(draft) { mutableStateOf(draft) }
    var testResult by remember(draft) { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSave(form) }, enabled = form.isValid()) { Text("Save") } },
        dismissButton = {
            Row {
                // Delete is shown only when the caller supplies onDelete.
                if (onDelete != null) TextButton(onClick = onDelete) { Text("Delete") }
                // The test runs on the current form, not the original draft. A null answer shows
                // "Connected" and any other text shows as the error. Test and Save both follow
                // form.isValid().
                TextButton(onClick = { onTest(form) { testResult = it ?: "Connected" } }, enabled = form.isValid()) { Text("Test") }
                TextButton(onClick = onDismiss) { Text("Cancel") }
            }
        },
        title = { Text("Connection") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Each field edit replaces form with the changed draft the fields hand back.
                ConnectionFields(form, { form = it })
                // The result stays under the fields until another test or a new draft replaces it.
                testResult?.let { Text(it, Modifier.padding(top = 8.dp)) }
            }
        },
    )
}

/** The nearby servers found; a tap opens the editor on one and closes the list. */
@Composable
internal fun DiscoveredServerList(
    isDiscovering: MutableState<Boolean>,
    discoveredServers: MutableState<List<ConnectionDraft>>,
    editingConnection: MutableState<ConnectionDraft?>,
    showDiscovery: MutableState<Boolean>,
) {
    Column {
        // "No servers found." shows only once discovery has ended with nothing. While it runs, the
        // progress bar shows, and the list is empty because the Nearby servers button clears it.
        if (isDiscovering.value) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        } else if (discoveredServers.value.isEmpty()) {
            Text("No servers found.")
        }
        discoveredServers.value.forEach { server ->
            Text(
                server.name + "\n" + server.url,
                Modifier.fillMaxWidth().clickable {
                    // The tapped server, carrying only the name and url that discovery filled,
                    // becomes the editor's draft. Nothing is saved until the editor's Save.
                    editingConnection.value = server
                    showDiscovery.value = false
                }.padding(vertical = 10.dp),
            )
        }
    }
}
