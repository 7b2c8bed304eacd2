/*
 * Which host file holds a runtime's workspace path, where the app can read and write it itself:
 * /workspace and below of the on-device runtime live in its workspace folder; a connection marked
 * local is a server on this device, whose absolute paths are this device's own. Other runtimes'
 * files are theirs only, so their explorer offers no file actions and their viewer no editing.
 */
package workspace

import app.runtime.AgentRuntime
import app.runtime.RemoteOpenCodeRuntime
import app.settings2.SessionCleanup
import com.dalvaro.andcode.runtime.local.LocalRuntimeManager
import java.io.File

object WorkspaceFiles {
    fun hostFile(runtime: AgentRuntime, path: String, workspaceHostDir: File): File? {
        val normalized = SessionCleanup.normalizePath(path)
        return when {
            runtime.id == LocalRuntimeManager.PROFILE_ID && SessionCleanup.isWorkspacePath(normalized) ->
                SessionCleanup.resolveInHost(workspaceHostDir, normalized.removePrefix("/workspace"))
            runtime is RemoteOpenCodeRuntime && runtime.profile.isLocal -> File(normalized)
            else -> null
        }
    }

    /** A workspace-relative path under its workspace ("" for the workspace itself). */
    fun absolute(workspacePath: String, relative: String): String = SessionCleanup.resolveChildPath(workspacePath, relative)
}

/** What the explorer can do with a node's file on this device: where it is, and delete it. */
class FileActions(val localFile: (com.dalvaro.andcode.core.api.OpenCodeFileNode) -> File?, val delete: (com.dalvaro.andcode.core.api.OpenCodeFileNode) -> Unit)
