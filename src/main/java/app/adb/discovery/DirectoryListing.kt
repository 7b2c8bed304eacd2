/*
 * The workspace view model's background work: at startup it reads the stored connections and
 * selection; a directory listing of the folder picker lists the folders at a guest path (/workspace
 * and below from the workspace folder, any other path from the root filesystem), sorted by name,
 * and shows them unless the picker has moved on meanwhile.
 */
package app.adb.discovery

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.io.File

internal val preferenceJson = Json { ignoreUnknownKeys = true }

internal suspend fun WorkspaceStartup(viewModel: WorkspaceViewModel) {
    withContext(Dispatchers.IO) { viewModel.connectionManager.reload() }
}

internal suspend fun DirectoryListing(viewModel: WorkspaceViewModel, path: String) {
    val storage = viewModel.rootfsEnvironment
    val host = if (path == "/workspace" || path.startsWith("/workspace/")) {
        File(storage.workspace, path.removePrefix("/workspace"))
    } else {
        File(storage.rootfs, path.removePrefix("/"))
    }
    val directories = withContext(Dispatchers.IO) {
        host.listFiles().orEmpty().filter { it.isDirectory }.map { it.name }.sorted()
    }
    viewModel.folderPickerState.update {
        if (it.path == path) it.copy(directories = directories, isLoading = false) else it
    }
}
