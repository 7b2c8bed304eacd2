/*
 * Checks a saved server file on the IO dispatcher. On success it calls removeServer and persists
 * the state. Either way, it takes the path out of the deleting set, and it adds the path to failed
 * only when the check did not pass.
 */
package app.adb.discovery

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import java.io.File

internal suspend fun SavedServerUpdate(viewModel: WorkspaceViewModel, serverPath: String, file: File) {
    val ok = withContext(Dispatchers.IO) { checkServerFile(viewModel, file) }
    if (ok) { viewModel.removeServer(serverPath); viewModel.persist() }
    // The path is no longer being deleted; it is only marked failed when the check did not pass
    viewModel.serverSelection.update { it.copy(deleting = it.deleting - serverPath, failed = if (ok) it.failed else it.failed + serverPath) }
}

/**
 * Deletes a workspace folder's files on this device. Only a folder inside the view model's
 * workspace folder (and not that folder itself) counts; a folder already gone passes.
 */
internal fun checkServerFile(viewModel: WorkspaceViewModel, file: File): Boolean {
    val root = viewModel.rootDirectory.canonicalFile
    val folder = file.canonicalFile
    return folder != root && folder.startsWith(root) && folder.deleteRecursively()
}
