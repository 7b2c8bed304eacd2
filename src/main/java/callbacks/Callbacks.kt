/*
 * The explorer's and code viewer's bound callbacks: DiffCallback (code 18) opens the terminal in
 * the workspace running git's diff of its changes; CodeViewerInitializer (code 10)
 * builds the viewer's view model for the route's file, editable where the file is on this device.
 */
package callbacks

import androidx.navigation.NavHostController
import app.runtime.AgentRuntime
import app.runtime.actions.WakeWordNormalizer
import com.dalvaro.andcode.AndCodeApplication
import model.Workspace
import workspace.CodeViewerViewModel
import workspace.WorkspaceFiles

class DiffCallback(private val navController: NavHostController, private val runtime: AgentRuntime, private val workspace: Workspace, private val code: Int) : () -> Unit {
    override fun invoke() {
        val e = WakeWordNormalizer::encodeArgument
        navController.navigate("terminal?directory=" + e(workspace.path) + "&command=" + e("git --no-pager diff"))
    }
}

class CodeViewerInitializer(
    private val runtime: AgentRuntime,
    private val route: Triple<String, String, String>,
    private val provider: () -> Any?,
    private val application: AndCodeApplication,
    private val code: Int,
) : () -> CodeViewerViewModel {
    override fun invoke(): CodeViewerViewModel {
        val (_, workspacePath, filePath) = route
        val hostDir = java.io.File(application.filesDir, "runtime/workspace")
        return CodeViewerViewModel(runtime, workspacePath, filePath, WorkspaceFiles.hostFile(runtime, filePath, hostDir))
    }
}
