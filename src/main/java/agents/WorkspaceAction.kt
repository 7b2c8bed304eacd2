/*
 * What the workspace page (ScreenContent kind 6) does with its workspace: kind 10 builds the
 * explorer's view model over the runtime (the view-model factory's initializer), kind 11 opens the
 * terminal in the workspace's folder.
 */
package agents

import androidx.navigation.NavController
import app.runtime.AgentRuntime
import app.runtime.EventSource2
import app.runtime.actions.WakeWordNormalizer
import model.Workspace
import workspace.WorkspaceViewModel as ExplorerViewModel
import java.io.File

// T is what the kind gives: the view model (kind 10) or Unit (kind 11).
@Suppress("UNCHECKED_CAST")
class WorkspaceAction<out T>(private val target: Any, private val kind: Int, private val workspace: Workspace) : () -> T {
    override fun invoke(): T = when (kind) {
        10 -> {
            val runtime = target as AgentRuntime
            // The on-device runtime's /workspace is its folder "workspace" on this device; no other
            // runtime's files are in a folder of the app's.
            val hostDir = (runtime as? EventSource2)?.manager?.installer?.baseDir?.let { File(it, "workspace") } ?: File("/")
            ExplorerViewModel(runtime, workspace.path, hostDir)
        }
        else -> (target as NavController).navigate(terminalRoute(workspace.path, null))
    } as T
}

/** The terminal route in [directory], typing [command] once when given. */
fun terminalRoute(directory: String, command: String?): String =
    "terminal?directory=" + WakeWordNormalizer.encodeArgument(directory) +
        (if (command != null) "&command=" + WakeWordNormalizer.encodeArgument(command) else "")
