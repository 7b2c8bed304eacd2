/*
 * The connections route's content: McpScreens.ConnectionsScreen over the workspace view model. Its
 * runtime cards are the OpenCode runtimes, one per RuntimeKind (the selected one of that kind, else
 * the first): the on-device runtime (installed, installing) and the servers. Saved connections are
 * saved, tested and deleted through the view model; the workspace folders are the saved ones,
 * selected, opened and removed as on the workspaces page, and added through its folder picker.
 */
package app.ui2

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.adb.discovery.FolderPickerState
import app.adb.discovery.WorkspaceViewModel
import app.chat.ui.ConnectionsUiState
import app.remote.RemoteState
import app.runtime.ProviderKind
import app.runtime.model.RuntimeInstalling
import app.settings2.McpScreens
import app.ui.RuntimeDescriptor
import app.ui.RuntimeKind
import kotlinx.coroutines.launch

class ConnectionsRouteContent(
    private val workspaces: WorkspaceViewModel,
    private val navController: NavHostController,
    private val workspaceMapper: (Any?) -> Any?,
    private val selectedWorkspace: MutableState<*>,
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {

    private val page: @Composable () -> Unit = { Connections() }

    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry, composer: Composer, changed: Int) {
        (page as ComposableLambda).invoke(composer, 0)
    }

    @Suppress("UNCHECKED_CAST")
    @Composable
    private fun Connections() {
        val state = workspaces.uiState.collectAsState().value
        val status = workspaces.sessionRepository.state.collectAsState().value.status
        // Whether the on-device runtime is installed is read from its files once per runtime state.
        val localInstalled = remember(status) { workspaces.sessionRepository.installer.installedRuntime() != null }
        val openCode = workspaces.connectionManager.runtimes.collectAsState().value.filter { it.kind == ProviderKind.OPEN_CODE }
        val runtimes = openCode.groupBy { it.sourceKind }.map { (kind, list) ->
            val runtime = list.firstOrNull { it.id == state.selectedId } ?: list.first()
            RuntimeDescriptor(runtime.id, runtime.name, kind, runtime.id == state.selectedId, kind == RuntimeKind.REMOTE || localInstalled,
                kind == RuntimeKind.LOCAL && status is RuntimeInstalling)
        }
        // The saved folders, read again at each add or removal (which bumps the refresh counter).
        val folders = workspaces.refreshCounter.collectAsState().value.let { workspaces.preferences.selectedServers }
        val scope = rememberCoroutineScope()
        McpScreens.ConnectionsScreen(
            ConnectionsUiState(runtimes, state.profiles, folders, selectedWorkspace.value as String?, state.folderPicker),
            onSelectRuntime = { kind -> runtimes.firstOrNull { it.kind == kind }?.let { workspaces.connectionManager.select(it.id) } },
            onSaveConnection = { workspaces.saveConnection(it, false) },
            onDeleteConnection = workspaces::removeConnection,
            onTestConnection = { draft, done ->
                scope.launch { done(workspaces.testConnection(draft).exceptionOrNull()?.let { it.message ?: it.toString() }) }
            },
            onRefresh = workspaces::persist,
            onOpenWorkspace = { path ->
                workspaceMapper(RemoteState(path))
                navController.navigate("workspace-detail")
            },
            onInstallRuntime = workspaces.runtime::start,
            onUpdateRuntime = workspaces.runtime::update,
            onStopRuntime = workspaces.runtime::stop,
            onFolderOpen = { name -> workspaces.browseTo(workspaces.folderPickerState.value.path + "/" + name) },
            onFolderUp = { workspaces.browseTo(workspaces.folderPickerState.value.path + "/..") },
            onFolderSelect = workspaces::confirmFolder,
            onFolderDismiss = { workspaces.folderPickerState.value = FolderPickerState() },
            onStorageAccessChanged = workspaces::refresh,
            onSelectWorkspace = { (selectedWorkspace as MutableState<Any?>).value = it },
            onRemoveWorkspace = workspaces::removeServer,
            onBrowseWorkspace = { workspaces.refresh() },
            onBack = { navController.popBackStack() },
        )
    }
}
