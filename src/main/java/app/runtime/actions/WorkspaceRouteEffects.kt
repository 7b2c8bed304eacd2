/*
 * Effects of the workspace routes (ScreenContent): the local-runtime page, once the runtime runs,
 * builds its report again and has the connection view model read the runtimes again (the on-device
 * runtime is among them); the workspace and code-viewer pages go back when their workspace,
 * runtime or route arguments are gone.
 */
package app.runtime.actions

import androidx.compose.runtime.State
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope
import workspace.RuntimeManagementState
import workspace.RuntimeManagementViewModel
import workspace.WorkspaceConnectionViewModel

typealias RouteArguments = WakeWordNormalizer

class RuntimeReadyEffect(
    private val viewModel: RuntimeManagementViewModel,
    private val connectionViewModel: WorkspaceConnectionViewModel,
    private val navController: NavController,
    private val uiState: State<RuntimeManagementState>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (uiState.value.runtimeReady) {
            connectionViewModel.persist()
            viewModel.refresh()
        }
    }
}

class ExplorerFallbackEffect(private val navController: NavController) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        navController.popBackStack()
    }
}

class CodeViewerFallbackEffect(private val navController: NavController) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        navController.popBackStack()
    }
}
