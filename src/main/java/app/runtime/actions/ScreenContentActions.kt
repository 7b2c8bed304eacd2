/*
 * ScreenContent's navigation callbacks and effects. NavigationAction codes: 2 model visibility,
 * 3 MCP servers, 4 the agent page, 5 agent instructions; every other code leaves the page. The
 * fallback effects leave a page whose workspace, runtime or file cannot be resolved;
 * RuntimeReadyEffect reloads the connections once the on-device runtime runs, so it is listed.
 */
package app.runtime.actions

import agentstore.AgentPreferences
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import handlers.AgentSelectionHandler
import kotlinx.coroutines.CoroutineScope
import workspace.RuntimeManagementState
import workspace.RuntimeManagementViewModel

/** The route codec of the code viewer's arguments. */
typealias RouteArguments = WakeWordNormalizer

class NavigationAction(private val navController: NavHostController, private val code: Int) : () -> Unit {
    override fun invoke() {
        when (code) {
            2 -> navController.navigate("settings-model-visibility")
            3 -> navController.navigate("settings-mcp")
            4 -> navController.navigate("settings-system-prompt")
            5 -> navController.navigate("settings-agent-instructions")
            else -> navController.popBackStack()
        }
    }
}

/** What the agent page does with a picked agent, besides storing it. */
class AgentPickerRoute(val onAgentSelected: (String) -> Unit, val preferences: AgentPreferences, val selectionHandler: AgentSelectionHandler)

class ExplorerFallbackEffect(private val navController: NavHostController) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        navController.popBackStack()
    }
}

typealias CodeViewerFallbackEffect = ExplorerFallbackEffect

internal class RuntimeReadyEffect(
    private val viewModel: RuntimeManagementViewModel,
    private val connectionViewModel: app.adb.discovery.WorkspaceViewModel,
    private val navController: NavHostController,
    private val uiState: State<RuntimeManagementState>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (uiState.value.runtimeReady) connectionViewModel.refresh()
    }
}
