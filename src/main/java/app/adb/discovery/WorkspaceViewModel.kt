/*
 * Keeps the workspace screen state: connection profiles and selection, sessions, server lists and
 * the folder picker, merged into one StateFlow. Methods that change things write preferences or
 * MutableStateFlows, and server changes bump refreshCounter so the merged state emits again.
 * Startup and directory listing run in viewModelScope. Connection profiles are written straight to
 * shared preferences under a lock on the preference store. The connection manager's state flows
 * are then rebuilt from the stored profiles.
 */
package app.adb.discovery

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.agent.AgentController
import app.preferences.PreferenceStore
import app.runtime.ClaudeCodeUiState
import app.runtime.LocalRuntimeController
import app.runtime.PermissionMode
import app.runtime.VoiceSession
import app.settings2.SessionCleanup
import app.sync.CatalogViewModel
import com.dalvaro.andcode.core.api.OpenCodeHealth
import com.dalvaro.andcode.core.api.ProtocolDetectingOpenCodeApi
import com.dalvaro.andcode.core.storage.DeviceStorage
import com.dalvaro.andcode.data.connection.ConnectionProfile
import com.dalvaro.andcode.runtime.local.LocalRuntimeManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import java.io.File

class WorkspaceViewModel(
    val connectionManager: AgentController,
    val storage: CatalogViewModel,
    val sessionRepository: LocalRuntimeManager,
    val runtime: LocalRuntimeController,
    val preferences: PreferenceStore,
    val rootDirectory: File,
    val missingProfileMessage: String,
    val session: VoiceSession? = null
) : ViewModel() {
    val deviceStorageMounts: () -> DeviceStorage.Mounts = DeviceStorage::mounts
    /**
     * The rootfs folder is environment/rootfs under the absolute parent of rootDirectory. refresh
     * shows the picker as unavailable while it is not a directory.
     */
    /** The workspace folder on this device (StringActionHandler kind 1 deletes under it). */
    val workspaceHostDir: File get() = rootDirectory

    val rootfsEnvironment = ProviderStorage(rootDirectory, File(rootDirectory.absoluteFile.parentFile, "environment/rootfs"), deviceStorageMounts, 0)

    /**
     * Bumped by addServer and removeServer. Its only use here is as an input to the merged state,
     * so each bump forces a new emission.
     */
    val refreshCounter = MutableStateFlow(0)
    /**
     * Holds the server paths being deleted and those that failed. SavedServerUpdate and
     * removeServer edit it.
     */
    val serverSelection = MutableStateFlow(WorkspaceFolderActions())
    val folderPickerState = MutableStateFlow(FolderPickerState())
    /** The files of a workspace of the on-device runtime (LoadFileListJob, DeleteFileNodeJob). */
    val state = MutableStateFlow(WorkspaceFilesState())

    /**
     * Typed combine takes at most five flows, so the four local flows are first folded into one
     * WorkspaceLocalState. Eager sharing starts collecting at construction, and the empty idle
     * value is shown until every source has emitted.
     */
    val uiState: StateFlow<WorkspaceUiState> = combine(
        connectionManager.profilesState, connectionManager.activeRuntime, storage.sessionState, sessionRepository.state,
        combine(refreshCounter, session?.state ?: MutableStateFlow(ClaudeCodeUiState()), serverSelection, folderPickerState, WorkspaceStateConstructor::invoke),
        SessionStateBuilder::invoke
    ).stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        WorkspaceUiState(
            emptyList(), emptyList(), emptyList(), null, emptyList(), ConnectionStatus.Idle, false, null,
            ClaudeCodeUiState(), WorkspaceFolderActions(), FolderPickerState()
        )
    )

    init {
        // Startup runs asynchronously, so the first read of uiState may still see the initial
        // value.
        viewModelScope.launch { WorkspaceStartup(this@WorkspaceViewModel) }
    }

    fun addServer(serverPath: String) {
        // Moves the path from the plain server list into the selected list without duplicates.
        // removeServer does the reverse.
        preferences.servers = preferences.servers.filterNot { it == serverPath }
        val selected = preferences.selectedServers.toMutableList()
        if (serverPath !in selected) {
            selected.add(serverPath)
            preferences.selectedServers = selected
        }
        refreshCounter.update { it + 1 }
    }

    fun browseTo(path: String) {
        // Normalizing first keeps the picker path and the listed target the same string.
        val target = SessionCleanup.normalizePath(path)
        folderPickerState.update { it.copy(path = target, isLoading = true) }
        viewModelScope.launch { DirectoryListing(this@WorkspaceViewModel, target) }
    }

    fun refresh() {
        val mounts = deviceStorageMounts()
        // Device storage counts as available when either mount exists.
        val hasMount = mounts.primary != null || mounts.secondary != null
        // Without the rootfs directory there is nothing to browse, so no listing starts.
        if (!rootfsEnvironment.rootfs.isDirectory) {
            folderPickerState.value = FolderPickerState(visible = true, unavailable = true, deviceStorageAvailable = hasMount)
            return
        }
        // Resets the picker to the root, dropping earlier directories, before browsing.
        folderPickerState.value = FolderPickerState(visible = true, path = "/", deviceStorageAvailable = hasMount)
        browseTo("/")
    }

    /** Takes the folder the picker shows as a workspace and closes the picker. */
    fun confirmFolder() {
        val path = folderPickerState.value.path
        addServer(path)
        persist()
        folderPickerState.value = FolderPickerState()
    }

    /** Lists the top folder of the workspace [path] of the on-device runtime, folders first. */
    fun loadFiles(path: String) {
        state.update { it.copy(workspace = path, isLoading = true, error = null) }
        viewModelScope.launch(block = LoadFileListJob(this, path))
    }

    /** Deletes [node] from the workspace [workspaceName]; the workspace is labelled until it is done. */
    fun deleteFile(workspaceName: String, node: com.dalvaro.andcode.core.api.OpenCodeFileNode) {
        state.update { it.copy(label = workspaceName, error = null) }
        viewModelScope.launch(block = DeleteFileNodeJob(this, workspaceName, node))
    }

    /** The delete in [workspaceName] is done: the label goes and the list shown is read again. */
    fun clearLabel(workspaceName: String) {
        state.update { it.copy(label = null) }
        if (state.value.workspace == workspaceName) loadFiles(workspaceName)
    }

    /** Deletes the workspace folder [serverPath] of the on-device runtime and takes it off the list (SavedServerUpdate). */
    fun deleteServer(serverPath: String) {
        serverSelection.update { it.copy(deleting = it.deleting + serverPath) }
        val folder = SessionCleanup.resolveInHost(rootDirectory, SessionCleanup.normalizePath(serverPath).removePrefix("/workspace"))
        viewModelScope.launch { SavedServerUpdate(this@WorkspaceViewModel, serverPath, folder) }
    }

    fun persist() {
        // Reloads the profiles, then the selection built from them.
        connectionManager.reload()
        storage.reload()
        session?.flush()
    }

    fun removeServer(serverPath: String) {
        preferences.selectedServers = preferences.selectedServers.filterNot { it == serverPath }
        // distinct prevents a duplicate entry if the path was already listed.
        preferences.servers = (preferences.servers + serverPath).distinct()
        serverSelection.update { it.copy(failed = it.failed - serverPath) }
        refreshCounter.update { it + 1 }
    }

    fun saveConnection(form: ChatMessageState, select: Boolean) {
        // An invalid form is ignored, so nothing is stored or selected.
        if (!form.isValid()) return
        val profile = form.toProfile()
        val store = connectionManager.settings
        // This is read before the write below, so the when sees the selection as it was.
        val currentSelected = store.selectedId()
        synchronized(store) {
            // Replace any stored profile with the same id
            val profiles = store.profiles().filterNot { it.id == profile.id } + profile
            // apply writes to disk in the background, while the in-memory preferences see the new
            // list at once.
            store.preferences.edit()
                .putString("connections", preferenceJson.encodeToString(ListSerializer(ConnectionProfile.serializer()), profiles))
                .apply()
            val selected = store.selectedId()
            // A profile saved while nothing is selected becomes the stored selection.
            if (selected == null || selected.isBlank()) {
                store.preferences.edit().putString("selected_connection", profile.id).apply()
            }
        }
        connectionManager.profilesState.value = connectionManager.currentProfiles()
        // The new profile is selected when asked, when it was already selected, or when nothing
        // was selected. Otherwise only the selection state is rebuilt, so it reflects the changed
        // profile list.
        when {
            select -> connectionManager.select(profile.id)
            currentSelected == profile.id -> connectionManager.select(profile.id)
            currentSelected.isNullOrBlank() -> connectionManager.select(profile.id)
            else -> connectionManager.reload()
        }
    }

    /**
     * Deletes a saved connection (the body of StringActionHandler kind 3). When it was the
     * selected one, the first remaining connection, or none, becomes the selection.
     */
    fun removeConnection(connectionId: String) {
        app.runtime.actions.StringActionHandler(1, this, WorkspaceViewModel::class.java, "removeConnection", "removeConnection(Ljava/lang/String;)V", 0, 3)(connectionId)
    }

    fun updateMode(mode: PermissionMode, path: String?) {
        // Without a session, mode changes are dropped.
        if (session != null) {
            val provider = session.provider
            provider.modeState.value = mode
            // Failures writing the mode file are swallowed, so the in-memory mode still changes.
            runCatching {
                provider.modeFile.parentFile?.mkdirs()
                provider.modeFile.writeText(mode.id)
            }
            if (path != null) {
                // Only an existing entry for the path is updated and saved, under the provider
                // lock. An unknown path changes nothing.
                synchronized(provider.lock) {
                    val entry = provider.sessions[path]
                    if (entry != null) {
                        provider.sessions[path] = entry.copy(mode = mode.id)
                        provider.save()
                    }
                }
            }
        }
    }

    /** The remote-connection page's Test: the health of the form's server (checkHealth). */
    suspend fun testConnection(form: ChatMessageState): Result<OpenCodeHealth> = checkHealth(form)

    /**
     * Bad input never throws: an invalid form gives a failure carrying missingProfileMessage, and
     * exceptions from the health call are wrapped in the Result.
     */
    suspend fun checkHealth(form: ChatMessageState): Result<OpenCodeHealth> =
        if (!form.isValid()) Result.failure(IllegalArgumentException(missingProfileMessage)) else runCatching {
            ProtocolDetectingOpenCodeApi(form.toProfile()).health()
        }

    // The Claude Code actions (ClaudeCodeActions) work on the Claude Code runtime among the app's
    // runtimes, in the background; without one they do nothing, and one that fails (no Linux
    // environment yet) leaves the runtime's state as it was.
    val claudeCode: app.runtime.ClaudeCodeProvider?
        get() = connectionManager.find(app.runtime.ProviderKind.CLAUDE_CODE) as? app.runtime.ClaudeCodeProvider

    private fun claudeCodeJob(block: suspend (app.runtime.ClaudeCodeProvider) -> Unit) {
        val claude = claudeCode ?: return
        viewModelScope.launch(kotlinx.coroutines.Dispatchers.IO) { runCatching { block(claude) } }
    }

    fun installClaudeCode() = claudeCodeJob { it.install {} }

    fun updateClaudeCode() = claudeCodeJob { it.install {} }

    fun beginClaudeSignIn() = claudeCodeJob { it.host.management.beginSignIn() }

    fun submitClaudeSignInCode(code: String) = claudeCodeJob { it.host.management.submitSignInCode(code) }

    fun cancelClaudeSignIn() = claudeCodeJob { it.host.management.cancelSignIn() }

    fun signOutClaude() = claudeCodeJob { it.host.management.signOut() }

    fun deleteClaudeSystemPromptPreset(name: String) = claudeCodeJob { it.host.management.deletePreset(name) }

    fun refreshClaudeCode() = claudeCodeJob { it.verifyInstallation(); it.host.management.refresh() }

    fun uninstallClaudeCode() = claudeCodeJob { it.uninstall() }
}
