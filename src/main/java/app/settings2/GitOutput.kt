/*
 * The plain git-output helpers of GitUtils: the diff command, the diff parser and the branch
 * reader, which the runtimes use without the settings screens.
 */
@file:JvmName("GitUtils")

package app.settings2

import com.dalvaro.andcode.core.api.OpenCodeFileChange
import com.dalvaro.andcode.core.api.OpenCodeVcsInfo

// Splits a unified diff into one change per "diff --git" section, counting added and removed lines.
internal fun parseDiffFiles(diff: String): List<OpenCodeFileChange> {
    // Lines before the first header are dropped because path is still null. For example, "diff
    // --git a/x b/x" sets path to "x", and the header plus the following lines go into x's block.
    if (diff.isBlank()) return emptyList()
    val result = ArrayList<OpenCodeFileChange>()
    val block = StringBuilder()
    var path: String? = null
    fun flush() {
        val file = path ?: return
        val text = block.toString()
        // The file headers "+++ b/x" and "--- a/x" are excluded, so only body lines are counted.
        // Every entry is recorded as "modified".
        val additions = text.lineSequence().count { it.startsWith("+") && !it.startsWith("+++") }
        val deletions = text.lineSequence().count { it.startsWith("-") && !it.startsWith("---") }
        result.add(OpenCodeFileChange(file, file, text, additions, deletions, additions, deletions, "modified"))
        block.setLength(0)
    }
    diff.lineSequence().forEach { line ->
        if (line.startsWith("diff --git ")) {
            flush()
            // A header without " b/" leaves path null, so its lines are skipped until the next
            // header.
            path = line.substringAfter(" b/", "").trim().ifEmpty { null }
        }
        if (path != null) { block.append(line); block.append('\n') }
    }
    // The last section has no following header, so it must be flushed here or it would be lost.
    flush()
    return result
}

/**
 * A null contextLines falls back to git's usual 3. For example, 0 gives "-U0" and shows only the
 * changed lines.
 */
internal fun buildDiffCommand(contextLines: Int?): String =
    "git --no-pager diff --no-color -U" + (contextLines ?: 3) + " HEAD"

// First line is the branch ("HEAD" when detached), second the remote URL.
internal fun parseVcsInfo(s: String): OpenCodeVcsInfo {
    val lines = s.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
    // Blank lines are removed first, so the branch and the remote URL are the first two non-empty
    // lines. A detached "HEAD" becomes a null branch.
    val branch = lines.firstOrNull()?.takeIf { it != "HEAD" }
    // Keeps only the text after the last '/'. For example, "org/app.git" gives "app.git". A URL
    // with no '/' is kept whole.
    val repo = lines.getOrNull(1)?.substringAfterLast('/')?.takeIf { it.isNotEmpty() }
    return OpenCodeVcsInfo(branch, repo)
}
