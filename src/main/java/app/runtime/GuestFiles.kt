/*
 * The guest's files as the device sees them: guest paths under /workspace are <root>/workspace,
 * every other path is inside the guest's root file system. File reads, listings and searches of
 * the CLI runtimes work on these device files directly, without starting the guest.
 */
package app.runtime

import com.dalvaro.andcode.core.api.OpenCodeFileContent
import com.dalvaro.andcode.core.api.OpenCodeFileNode
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class GuestFiles(private val root: File, private val rootfs: () -> File) {
    /** The guest path of [path], relative paths taken from [directory]. */
    fun guestPath(path: String, directory: String?): String =
        if (path.startsWith("/")) path else (directory ?: "/workspace").trimEnd('/') + "/" + path

    fun hostFile(path: String, directory: String?): File {
        val guest = guestPath(path, directory)
        val rest = guest.removePrefix("/workspace")
        return if (rest != guest && (rest.isEmpty() || rest.startsWith("/"))) File(root, "workspace$rest")
        else File(rootfs(), guest.removePrefix("/"))
    }

    fun readFile(path: String, directory: String?): OpenCodeFileContent =
        OpenCodeFileContent("text", hostFile(path, directory).readText())

    fun listFiles(path: String, directory: String?): List<OpenCodeFileNode> {
        val base = guestPath(path, directory).trimEnd('/')
        return hostFile(path, directory).listFiles().orEmpty().sortedBy { it.name }.map {
            OpenCodeFileNode(it.name, path.trimEnd('/') + "/" + it.name, "$base/${it.name}", if (it.isDirectory) "directory" else "file")
        }
    }

    private fun files(directory: String?): Pair<File, Sequence<File>> {
        val dir = hostFile(directory ?: "/workspace", null)
        return dir to dir.walkTopDown().onEnter { it.name != ".git" }.filter { it.isFile }
    }

    /** Paths under [directory] whose name contains [query], at most [limit] of them. */
    fun searchFiles(directory: String?, query: String, limit: Int?): List<String> {
        val (dir, files) = files(directory)
        return files.filter { it.name.contains(query, true) }.map { it.relativeTo(dir).path }.take(limit ?: 100).toList()
    }

    /** Lines under [directory] that match [pattern], in the OpenCode server's search result form. */
    fun searchText(pattern: String, directory: String?): List<JsonObject> {
        val (dir, files) = files(directory)
        val regex = Regex(pattern)
        return files.filter { it.length() < 1_000_000 }.flatMap { file ->
            runCatching { file.readLines() }.getOrDefault(emptyList()).withIndex().filter { regex.containsMatchIn(it.value) }.map { (index, line) ->
                buildJsonObject {
                    putJsonObject("path") { put("text", file.relativeTo(dir).path) }
                    putJsonObject("lines") { put("text", line) }
                    put("line_number", index + 1)
                }
            }
        }.take(500).toList()
    }
}
