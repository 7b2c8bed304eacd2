/*
 * The workspace explorer's two workspace-bound callbacks, picked by kind: 10 builds the explorer's
 * view model for a runtime and a workspace (its files on this device under the app's workspace
 * folder), 11 opens the terminal in the workspace.
 */
package agents

import androidx.navigation.NavHostController
import app.runtime.AgentRuntime
import app.runtime.actions.WakeWordNormalizer
import model.Workspace
import workspace.WorkspaceViewModel

@Suppress("UNCHECKED_CAST")
class WorkspaceAction<out T>(private val owner: Any, private val kind: Int, private val workspace: Workspace) : () -> T {
    override fun invoke(): T = when (kind) {
        10 -> {
            val runtime = owner as AgentRuntime
            WorkspaceViewModel(runtime, workspace.path, java.io.File(workspace.hostRoot, "runtime/workspace"))
        }
        else -> (owner as NavHostController).navigate("terminal?directory=" + WakeWordNormalizer.encodeArgument(workspace.path) + "&command=")
    } as T
}
