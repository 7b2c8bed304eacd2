/*
 * Deletes one file node of a workspace through the view model's runtime as the body of a
 * coroutine. On success it clears the workspace's label, but only if that workspace is still the
 * current label. On failure it records an error message in the view model state.
 */
package app.adb.discovery

import com.dalvaro.andcode.core.api.OpenCodeFileNode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class DeleteFileNodeJob(
    private val viewModel: WorkspaceViewModel,
    private val workspaceName: String,
    private val node: OpenCodeFileNode,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            viewModel.runtime.deleteFile(workspaceName, node.path)
        }.onSuccess {
            // Only when the affected workspace is still the one in the state
            if (viewModel.state.value.label == workspaceName) {
                viewModel.clearLabel(workspaceName)
            }
        }.onFailure { throwable ->
            viewModel.state.update {
                // An exception without a message falls back to naming the node, for example "Could
                // not delete notes.txt".
                it.copy(error = throwable.message ?: "Could not delete ${node.name}")
            }
        }
    }
}
