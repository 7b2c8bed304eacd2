/*
 * Selects files by numeric kind: 0 JSON, 1 metadata JSON, 2 directories, any other value JSONL.
 */
package app.runtime

internal class FileKindFilter(private val kind: Int) : java.io.FileFilter {
    override fun accept(file: java.io.File): Boolean = when (kind) {
        // This also matches .meta.json files, because they end in .json.
        0 -> file.isFile && file.name.endsWith(".json")
        1 -> file.isFile && file.name.endsWith(".meta.json")
        2 -> file.isDirectory
        else -> file.isFile && file.name.endsWith(".jsonl")
    }
}
