/*
 * A node picked on the workspace page (kind 13): a folder is listed below, a file opens in the code
 * viewer (code-viewer/{runtimeId}/{workspacePath}/{filePath}, each part encoded). The state is read
 * when the node is picked, so the workspace is the one shown then.
 */
package files

import androidx.compose.runtime.State
import androidx.navigation.NavController
import app.runtime.actions.WakeWordNormalizer
import com.dalvaro.andcode.core.api.OpenCodeFileNode
import model.RuntimeConnection
import workspace.WorkspaceExplorerState
import workspace.WorkspaceViewModel

class FileOpenCallback(
    private val viewModel: WorkspaceViewModel,
    private val navController: NavController,
    private val runtime: RuntimeConnection,
    private val uiState: State<WorkspaceExplorerState>,
    private val kind: Int,
) : (OpenCodeFileNode) -> Unit {
    override fun invoke(node: OpenCodeFileNode) {
        if (node.type == "directory") {
            viewModel.open(node)
            return
        }
        navController.navigate(
            "code-viewer/" + WakeWordNormalizer.encodeArgument(runtime.id) + "/" +
                WakeWordNormalizer.encodeArgument(uiState.value.workspacePath) + "/" + WakeWordNormalizer.encodeArgument(node.path),
        )
    }
}
