/*
 * The workspace screen's state: the saved connections and the selected runtime's sessions,
 * workspaces, agents and connection status (from the sync controller's catalog), the local
 * runtime's state, the Claude Code part, the workspace folders being deleted and the folder picker.
 * SessionStateBuilder merges the view model's five sources into it.
 */
package app.adb.discovery

import app.runtime.ClaudeCodeUiState
import app.runtime.AgentRuntime
import app.runtime.model.RuntimeError
import app.runtime.model.RuntimeRunning
import app.sync.CatalogState
import app.sync.SessionItem
import com.dalvaro.andcode.core.api.OpenCodeAgent
import com.dalvaro.andcode.data.connection.ConnectionProfile
import com.dalvaro.andcode.runtime.local.LocalRuntimeState

data class WorkspaceUiState(
    val profiles: List<ConnectionProfile>,
    val sessions: List<SessionItem>,
    val workspaces: List<String>,
    val selectedId: String?,
    val agents: List<OpenCodeAgent>,
    val connectionStatus: ConnectionStatus,
    val localRuntimeRunning: Boolean,
    val localRuntimeError: String?,
    val claudeCode: ClaudeCodeUiState,
    val folderActions: WorkspaceFolderActions,
    val folderPicker: FolderPickerState,
)

/** The four local flows of the view model, folded into one for the five-flow combine. */
internal data class WorkspaceLocalState(
    val refreshCount: Int,
    val claudeCode: ClaudeCodeUiState,
    val folderActions: WorkspaceFolderActions,
    val folderPicker: FolderPickerState,
)

/** Workspace folders being deleted, those whose deletion failed and those being created. */
data class WorkspaceFolderActions(
    val deleting: Set<String> = emptySet(),
    val failed: Set<String> = emptySet(),
    val creating: Set<String> = emptySet(),
) {
    /** As StringActionHandler marks a folder (ServerSelectionState): failures are not carried. */
    constructor(deleting: Set<String>, creating: Set<String>) : this(deleting, emptySet(), creating)
}

/** How the selected runtime's server answers. */
sealed interface ConnectionStatus {
    data object Idle : ConnectionStatus
    data object Connecting : ConnectionStatus
    data class Connected(val version: String) : ConnectionStatus
    data class Failed(val message: String) : ConnectionStatus
}

internal object SessionStateBuilder {
    operator fun invoke(
        profiles: List<ConnectionProfile>,
        selection: AgentRuntime?,
        catalog: CatalogState,
        localRuntime: LocalRuntimeState,
        local: WorkspaceLocalState,
    ): WorkspaceUiState {
        // The catalog may still describe the runtime selected before; only its own counts.
        val current = catalog.takeIf { selection != null && it.runtime?.id == selection.id }
        val status = when {
            current == null -> ConnectionStatus.Idle
            current.error != null && current.health?.healthy != true -> ConnectionStatus.Failed(current.error)
            current.health?.healthy == true -> ConnectionStatus.Connected(current.health.version)
            else -> ConnectionStatus.Connecting
        }
        return WorkspaceUiState(
            profiles, current?.sessions.orEmpty(), current?.workspaces.orEmpty(), selection?.id, current?.agents.orEmpty(),
            status, localRuntime.status is RuntimeRunning, (localRuntime.status as? RuntimeError)?.message,
            local.claudeCode, local.folderActions, local.folderPicker,
        )
    }
}

/** The file list of a workspace of the on-device runtime: which workspace, its nodes, and a delete going on in [label]. */
data class WorkspaceFilesState(
    val workspace: String? = null,
    val nodes: List<com.dalvaro.andcode.core.api.OpenCodeFileNode> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val label: String? = null,
)
