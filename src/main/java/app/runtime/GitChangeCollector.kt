/*
 * Builds the list of changed files for a session by running git status and a numstat diff against
 * HEAD through CommandRunner, then merging the per-path line counts into each parsed status entry.
 */
package app.runtime

import com.dalvaro.andcode.core.api.OpenCodeFileChange

internal class GitChangeCollector(
    private val context: AgyBackend,
    private val sessionId: String,
) {
    suspend fun collect(): List<OpenCodeFileChange> {
        val status = CommandRunner.output(context.store, sessionId, "git status --porcelain=v1") ?: ""
        val numstat = CommandRunner.output(context.store, sessionId, "git --no-pager diff --numstat HEAD")
        // Lines the parser rejects are dropped, and if a path appears twice, toMap keeps the later
        // pair.
        val counts = numstat.orEmpty().lines().mapNotNull(TextUtil::parseNumstatLine).toMap()
        return status.lines().filter(AgyService::isGitStatusLine).map { parseGitStatusLine(it, counts) }.map { item ->
            if (item.status != "added" || item.added > 0) return@map item
            val content = item.path?.let { context.storage.countAdded(sessionId, it) } ?: return@map item
            item.copy(added = content, total = content)
        }
    }
}
