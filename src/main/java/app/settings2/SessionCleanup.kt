/*
 * Guest path rules of workspaces: a normalized absolute path (no empty, "." or ".." segments, no
 * trailing slash but for "/"), whether a path is in the runtime's /workspace, a child of a folder,
 * and the host file that holds a /workspace path.
 */
package app.settings2

import java.io.File

object SessionCleanup {
    fun normalizePath(path: String): String {
        val segments = ArrayDeque<String>()
        for (segment in path.split('/')) {
            when (segment) {
                "", "." -> Unit
                ".." -> segments.removeLastOrNull()
                else -> segments.addLast(segment)
            }
        }
        return segments.joinToString("/", prefix = "/")
    }

    fun isWorkspacePath(path: String): Boolean = normalizePath(path).let { it == "/workspace" || it.startsWith("/workspace/") }

    fun resolveChildPath(path: String, name: String): String = normalizePath("$path/$name")

    /** [suffix] is what follows /workspace; normalizing first keeps ".." from leaving [root]. */
    fun resolveInHost(root: File, suffix: String): File = File(root, normalizePath(suffix).removePrefix("/"))
}
