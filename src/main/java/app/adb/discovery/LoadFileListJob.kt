/*
 * Lists the entries at the root "." of the workspace named by path and sorts them with directories
 * first. The sorted nodes are then stored in the view model state. Both success and failure clear
 * isLoading, and a failure records the exception message or a generic fallback.
 */
package app.adb.discovery

import app.sorting.NodeOrderComparator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class LoadFileListJob(
    private val viewModel: WorkspaceViewModel,
    private val path: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            viewModel.runtime.listFiles(workspaceName = path, filePath = ".")
        }.onSuccess { nodes ->
            viewModel.state.update {
                it.copy(nodes = nodes.sortedWith(NodeOrderComparator(DirectoriesFirstComparator(), 4)), isLoading = false)
            }
        }.onFailure { throwable ->
            viewModel.state.update {
                it.copy(isLoading = false, error = throwable.message ?: "Workspace operation failed")
            }
        }
    }
}
