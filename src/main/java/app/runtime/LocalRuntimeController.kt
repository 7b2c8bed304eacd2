/*
 * What screens hold of the on-device runtime: its state, and start, which asks LocalRuntimeService
 * to install the runtime when needed and start it; stop, restart, update, rollback, repair
 * (reinstall), the full development tools and delete are the service's other actions
 * (AssistantActionInvoker kinds 11-15 and UnitActionHandler kinds 3, 4 and 7 are their bodies).
 */
package app.runtime

import android.content.Context
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.runtime.local.LocalRuntimeService
import com.dalvaro.andcode.runtime.local.LocalRuntimeState
import kotlinx.coroutines.flow.StateFlow

class LocalRuntimeController(val context: Context) {
    val state: StateFlow<LocalRuntimeState>
        get() = (context.applicationContext as AndCodeApplication).localRuntime.state

    fun start() {
        LocalBroadcast.send(context, LocalRuntimeService.ACTION_INSTALL_AND_START)
    }

    fun stop() = LocalBroadcast.send(context, LocalRuntimeService.ACTION_STOP)

    fun restart() = LocalBroadcast.send(context, LocalRuntimeService.ACTION_RESTART)

    fun update() = LocalBroadcast.send(context, LocalRuntimeService.ACTION_UPDATE)

    fun rollback() = LocalBroadcast.send(context, LocalRuntimeService.ACTION_ROLLBACK)

    fun repair() = LocalBroadcast.send(context, LocalRuntimeService.ACTION_REINSTALL)

    fun installFullDevelopmentTools() = LocalBroadcast.send(context, LocalRuntimeService.ACTION_INSTALL_FULL_DEVELOPMENT_TOOLS)

    fun delete() = LocalBroadcast.send(context, LocalRuntimeService.ACTION_DELETE)

    /** The host folder of a workspace of the on-device runtime (/workspace and below). */
    private fun hostFolder(workspaceName: String): java.io.File {
        require(app.settings2.SessionCleanup.isWorkspacePath(workspaceName)) { "$workspaceName is not a workspace of this device" }
        val root = java.io.File(context.filesDir, "runtime/workspace")
        return app.settings2.SessionCleanup.resolveInHost(root, app.settings2.SessionCleanup.normalizePath(workspaceName).removePrefix("/workspace"))
    }

    /** The entries of [filePath] (relative to the workspace) in a workspace of the on-device runtime. */
    suspend fun listFiles(workspaceName: String, filePath: String): List<com.dalvaro.andcode.core.api.OpenCodeFileNode> =
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            val folder = app.settings2.SessionCleanup.resolveInHost(hostFolder(workspaceName), filePath)
            val entries = folder.listFiles() ?: throw java.io.IOException("Cannot list $filePath")
            entries.map { file ->
                val path = app.settings2.SessionCleanup.normalizePath("$filePath/${file.name}").removePrefix("/")
                com.dalvaro.andcode.core.api.OpenCodeFileNode(file.name, path, file.absolutePath, if (file.isDirectory) "directory" else "file")
            }
        }

    /** Deletes [path] (relative to the workspace, a file or a whole folder) from a workspace of the on-device runtime. */
    suspend fun deleteFile(workspaceName: String, path: String) = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        val file = app.settings2.SessionCleanup.resolveInHost(hostFolder(workspaceName), path)
        if (!file.deleteRecursively()) throw java.io.IOException("Could not delete $path")
    }
}
