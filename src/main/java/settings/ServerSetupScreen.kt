/*
 * The MCP servers page of one agent kind: the runtime's MCP view model for that kind (built from
 * the runtime registry as DispatchAction kind 10 builds it, kept per kind), shown by McpScreen.
 */
package settings

import com.dalvaro.andcode.R
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import app.settings2.McpScreen
import app.settings2.RuntimeViewModel
import app.ui.RuntimeProfile
import app.ui2.ViewModelFactoryAdapter
import model.AgentKind
import model.ServerSettings

@Composable
internal fun ServerSetupScreen(servers: ServerSettings, kind: AgentKind, onOpenBrowser: (String) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val runtimeViewModel = viewModel<RuntimeViewModel>(key = "mcp-runtime-" + kind.name, factory = ViewModelFactoryAdapter {
        RuntimeViewModel(servers, kind, context.getString(R.string.mcp_runtime_title), context.getString(R.string.mcp_runtime_workspace), context.getString(R.string.mcp_runtime_config))
    })
    McpScreen(runtimeViewModel, RuntimeProfile(kind.name), onOpenBrowser, onBack)
}
