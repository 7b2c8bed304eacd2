/*
 * Reading `git status --porcelain=v1` and `git diff --numstat` output into changed files.
 */
package app.runtime

import com.dalvaro.andcode.core.api.OpenCodeFileChange

object TextUtil {
    /** "3\t1\tpath" gives (path, (3, 1)); binary files ("-") count 0; renames keep the new path. */
    fun parseNumstatLine(line: String): Pair<String, Pair<Int, Int>>? {
        val parts = line.split('\t')
        if (parts.size < 3) return null
        val path = renamedPath(parts[2]).trim('"')
        if (path.isEmpty()) return null
        return path to ((parts[0].toIntOrNull() ?: 0) to (parts[1].toIntOrNull() ?: 0))
    }

    private val renameBraces = Regex("""\{[^{}]* => ([^{}]*)\}""")

    /** A numstat path's new path: "old => new", or the braced "dir/{old => new}/rest" form. */
    fun renamedPath(raw: String): String {
        val brace = renameBraces.find(raw) ?: return raw.substringAfter(" => ")
        return raw.replaceRange(brace.range, brace.groupValues[1]).replace("//", "/").removePrefix("/")
    }
}

/** One porcelain line ("XY path", renames "XY old -> new") with its line counts from [counts]. */
fun parseGitStatusLine(line: String, counts: Map<String, Pair<Int, Int>>): OpenCodeFileChange {
    val code = line.take(2)
    val path = line.drop(3).substringAfter(" -> ").trim('"')
    val status = when {
        code == "??" || 'A' in code -> "added"
        'D' in code -> "deleted"
        else -> "modified"
    }
    val (added, removed) = counts[path] ?: (0 to 0)
    return OpenCodeFileChange(path = path, additions = added, deletions = removed, status = status)
}
