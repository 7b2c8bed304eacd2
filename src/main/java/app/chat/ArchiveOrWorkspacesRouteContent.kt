/*
 * The content of two routes. "archive": the archived sessions of every runtime, restored or
 * deleted in bulk (SessionListViewModel and ArchiveScreen, as ActionFunctionAdapter's kinds 5 and
 * 6 run them). "workspaces": the saved workspace folders and the runtime's, each row its title
 * over its folder (ChatTextComposable kind 1); a folder picked is selected, goes as a RemoteState
 * through the workspace mapper (StateSetter kind 11) and opens the workspace page; the import button
 * starts the folder picker, and a saved folder can be taken off the list.
 */
package app.chat

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import app.adb.discovery.WorkspaceViewModel
import app.opencode.actions.ArchiveScreen
import app.ui2.ActionFunctionAdapter
import app.opencode.actions.SessionListViewModel
import app.remote.RemoteState
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.R

class ArchiveOrWorkspacesRouteContent private constructor(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?,
    private val navController: NavController,
    private val third: Any?,
    private val fourth: Any?,
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {

    /** The archive route (kind 0); the usage and session states are not read here, [onRefresh] is the drawer's. */
    constructor(
        application: AndCodeApplication,
        context: Context,
        usageState: MutableState<*>,
        navController: NavController,
        sessionState: MutableState<*>,
        onRefresh: () -> Unit,
    ) : this(0, application, context, navController, onRefresh, sessionState)

    /** The workspaces route (kind 1). */
    internal constructor(
        workspaces: WorkspaceViewModel,
        workspaceMapper: (Any?) -> Any?,
        navController: NavController,
        onImport: () -> Unit,
        selectionSetter: (Any?) -> Unit,
    ) : this(1, workspaces, workspaceMapper, navController, onImport, selectionSetter)

    private val page: @Composable () -> Unit = { if (kind == 0) Archive() else Workspaces() }

    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry, composer: Composer, changed: Int) {
        (page as ComposableLambda).invoke(composer, 0)
    }

    @Composable
    private fun Archive() {
        val application = first as AndCodeApplication
        // After a bulk action the drawer reads its sessions again (a restored one comes back).
        @Suppress("UNCHECKED_CAST")
        val refresh = third as () -> Unit
        val vm = viewModel { SessionListViewModel({ application.agentController.runtimes.value }, { refresh() }, { (it as Throwable).message }) }
        ArchiveScreen(
            vm.uiState.collectAsState().value,
            ActionFunctionAdapter(5, vm) as (Collection<String>) -> Unit,
            ActionFunctionAdapter(6, vm) as (Collection<String>) -> Unit,
            { vm.uiStateFlow.value = vm.uiState.value.copy(error = null) },
            { navController.popBackStack() },
        )
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun Workspaces() {
        val workspaces = first as WorkspaceViewModel
        @Suppress("UNCHECKED_CAST")
        val mapper = second as (Any?) -> Any?
        val onImport = third as () -> Unit
        @Suppress("UNCHECKED_CAST")
        val select = fourth as (Any?) -> Unit
        val state = workspaces.uiState.collectAsState().value
        // The saved folders (read again at each add or removal, which bumps the refresh counter),
        // then those the runtime reports.
        val saved = workspaces.refreshCounter.collectAsState().value.let { workspaces.preferences.selectedServers }
        val folders = (saved + state.workspaces).distinct()
        Scaffold(topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.drawer_workspaces)) },
                navigationIcon = { IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.workspace_back)) } },
                actions = { IconButton(onClick = onImport, Modifier.testTag("workspaces-import")) { Icon(Icons.Filled.Add, stringResource(R.string.chat_workspace_import)) } },
            )
        }) { padding ->
            LazyColumn(Modifier.fillMaxSize().padding(padding)) {
                items(folders) { path ->
                    val workspace = RemoteState(path)
                    ListItem(
                        headlineContent = { ChatTextComposable(workspace, 1)() },
                        trailingContent = {
                            IconButton(onClick = { workspaces.removeServer(path) }, Modifier.testTag("workspace-remove-$path")) {
                                Icon(Icons.Filled.Delete, stringResource(R.string.workspace_delete))
                            }
                        },
                        modifier = Modifier.testTag("workspace-$path").clickable {
                            select(path)
                            mapper(workspace)
                            navController.navigate("workspace-detail")
                        },
                    )
                }
            }
        }
    }
}
