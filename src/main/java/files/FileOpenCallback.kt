/*
 * Code 13: a folder node opens below in the explorer; a file node opens in the code viewer route
 * (runtime id, workspace path and file path, each encoded).
 */
package files

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import app.runtime.AgentRuntime
import app.runtime.actions.WakeWordNormalizer
import com.dalvaro.andcode.core.api.OpenCodeFileNode
import workspace.WorkspaceViewModel

class FileOpenCallback(
    private val viewModel: WorkspaceViewModel,
    private val navController: NavHostController,
    private val runtime: AgentRuntime,
    private val uiState: State<*>,
    private val code: Int,
) : (OpenCodeFileNode) -> Unit {
    override fun invoke(node: OpenCodeFileNode) {
        if (node.type == "directory") {
            viewModel.open(node)
        } else {
            val e = WakeWordNormalizer::encodeArgument
            navController.navigate("code-viewer/" + e(runtime.id) + "/" + e(viewModel.workspacePath) + "/" + e(node.path))
        }
    }
}
