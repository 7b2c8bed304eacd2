/*
 * The workspace explorer (workspace-detail): a folder of the workspace listed through the selected
 * runtime (folders first), moving down into a folder and up again, a search for file names and for
 * text, the workspace's changes (git status) and its diff, and on this device's files the local
 * file of a node and its deletion. The handlers of UnitActionHandler kinds 8-10 and
 * StringActionHandler kinds 7-8 are these members' bodies (FileBrowserViewModel there).
 */
package workspace

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.adb.discovery.DirectoriesFirstComparator
import app.runtime.AgentRuntime
import app.runtime.actions.StringActionHandler
import app.runtime.actions.UnitActionHandler
import app.settings2.SessionCleanup
import com.dalvaro.andcode.core.api.OpenCodeFileChange
import com.dalvaro.andcode.core.api.OpenCodeFileNode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import java.io.File

data class WorkspaceExplorerState(
    val workspacePath: String,
    val currentDirectory: String = workspacePath,
    val nodes: List<OpenCodeFileNode> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val searchQuery: String = "",
    val fileMatches: List<String> = emptyList(),
    val contentMatches: List<JsonObject> = emptyList(),
    val searchCompleted: Boolean = false,
    val isSearching: Boolean = false,
    val searchError: String? = null,
    val changes: List<OpenCodeFileChange> = emptyList(),
    val diff: List<OpenCodeFileChange> = emptyList(),
    val changesError: String? = null,
    val allowsFileActions: Boolean = false,
)

class WorkspaceViewModel(
    val runtime: AgentRuntime,
    val workspacePath: String,
    private val workspaceHostDir: File,
) : ViewModel() {
    val uiState = MutableStateFlow(
        WorkspaceExplorerState(
            SessionCleanup.normalizePath(workspacePath),
            allowsFileActions = WorkspaceFiles.hostFile(runtime, workspacePath, workspaceHostDir) != null,
        )
    )

    init {
        refresh()
    }

    /** Moves to [directory] and lists it. */
    fun browseTo(directory: String) {
        uiState.update { it.copy(currentDirectory = SessionCleanup.normalizePath(directory)) }
        refresh()
    }

    /** Lists the current folder again. */
    fun refresh() {
        val directory = uiState.value.currentDirectory
        uiState.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch { load(directory) }
    }

    private suspend fun load(directory: String) {
        val relative = directory.removePrefix(uiState.value.workspacePath).trimStart('/')
        runCatching { runtime.listFiles(relative, uiState.value.workspacePath) }
            .onSuccess { nodes ->
                uiState.update {
                    // A listing of a folder left meanwhile is dropped.
                    if (it.currentDirectory != directory) it
                    else it.copy(nodes = nodes.sortedWith(DirectoriesFirstComparator().thenBy { node -> node.name }), isLoading = false)
                }
            }
            .onFailure { e ->
                uiState.update {
                    if (it.currentDirectory != directory) it
                    else it.copy(isLoading = false, error = e.message ?: "Workspace operation failed")
                }
            }
    }

    /** Opens a folder node below the current folder. */
    fun open(node: OpenCodeFileNode) {
        if (node.type == "directory") {
            browseTo(WorkspaceFiles.absolute(uiState.value.workspacePath, node.path))
        }
    }

    /** UnitActionHandler kind 9: one folder up; "/" stays. */
    fun navigateUp() {
        UnitActionHandler(0, this, WorkspaceViewModel::class.java, "navigateUp", "navigateUp()V", 0, 9)()
    }

    /** The search field's text (StringActionHandler kind 7). */
    fun updateSearch(query: String) {
        StringActionHandler(1, this, WorkspaceViewModel::class.java, "updateSearch", "updateSearch(Ljava/lang/String;)V", 0, 7)(query)
    }

    /**
     * StringActionHandler kind 7 runs this with the trimmed query it keeps as typed. File names and
     * text are searched apart; a runtime without text search gives no text matches.
     */
    suspend fun search(query: String) {
        val workspace = uiState.value.workspacePath
        val files = runCatching { runtime.findFiles(query, workspace, true, null, 50) }
        val texts = runCatching { runtime.searchText(query, workspace) }
        val failure = files.exceptionOrNull() ?: texts.exceptionOrNull()?.takeIf { it !is UnsupportedOperationException }
        uiState.update {
            // Answers to an older query are dropped.
            if (it.searchQuery.trim() != query) it
            else it.copy(
                fileMatches = files.getOrDefault(emptyList()), contentMatches = texts.getOrDefault(emptyList()),
                searchCompleted = true, isSearching = false, searchError = failure?.let { e -> e.message ?: e.toString() },
            )
        }
    }

    /** The workspace's changed files and their diff against HEAD. */
    fun refreshChanges() {
        viewModelScope.launch {
            val workspace = uiState.value.workspacePath
            runCatching { runtime.vcsStatus(workspace) to runtime.vcsDiff(workspace, "git", null) }
                .onSuccess { (changes, diff) -> uiState.update { it.copy(changes = changes, diff = diff, changesError = null) } }
                .onFailure { e -> uiState.update { it.copy(changesError = e.message ?: e.toString()) } }
        }
    }

    /** The file of [node] on this device, where there is one. */
    fun localFile(node: OpenCodeFileNode): File? =
        WorkspaceFiles.hostFile(runtime, WorkspaceFiles.absolute(uiState.value.workspacePath, node.path), workspaceHostDir)

    /** StringActionHandler kind 8: deletes [node] from the folder shown when asked. */
    fun delete(node: OpenCodeFileNode) {
        StringActionHandler(1, this, WorkspaceViewModel::class.java, "delete", "delete(Lcom/dalvaro/andcode/core/api/OpenCodeFileNode;)V", 0, 8)(node)
    }

    suspend fun deleteNode(directory: String, node: OpenCodeFileNode) {
        val file = localFile(node)
        val deleted = file != null && withContext(Dispatchers.IO) { file.deleteRecursively() }
        if (!deleted) {
            uiState.update { it.copy(error = "Could not delete ${node.name}") }
        } else if (uiState.value.currentDirectory == directory) {
            load(directory)
        }
    }
}
