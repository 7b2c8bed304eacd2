/*
 * The workspace page's Diff (kind 18): the workspace's changes against HEAD in the terminal, in
 * the workspace's folder (git diff HEAD).
 */
package callbacks

import agents.terminalRoute
import androidx.navigation.NavController
import model.RuntimeConnection
import model.Workspace

class DiffCallback(
    private val navController: NavController,
    private val runtime: RuntimeConnection,
    private val workspace: Workspace,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        navController.navigate(terminalRoute(workspace.path, "git diff HEAD"))
    }
}
