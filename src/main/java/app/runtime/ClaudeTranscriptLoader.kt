/*
 * Collects summaries of transcript files on disk that the caller doesn't already track, and
 * returns them newest first. It scans either every project directory under the store's base
 * directory or the single directory keyed from projectPath. Each jsonl file is filtered by its id,
 * its age, and whether it is already known, forgotten or active. The store then summarizes the
 * surviving files.
 */
package app.runtime

import android.util.Log
import java.io.File

suspend fun claudeTranscriptLoader(store: ClaudeCodeProvider, projectPath: String?, knownIds: Set<String>, forgottenIds: Set<String>): List<TranscriptSummary> {
    val backingStore = store.host.transcriptStore
    val summaries = mutableListOf<TranscriptSummary>()
    val seenIds = HashSet<String>()
    val projects =
        if (projectPath == null) {
            // With no path, every subdirectory is scanned and its key is left null, so summarize
            // receives no project key.
            File(backingStore.baseDir, "projects")
                .listFiles { file -> file.isDirectory }
                .orEmpty()
                .map { file -> Pair<File, String?>(file, null) }
        } else {
            // A given path maps to one keyed directory; if that is not a directory, the list is
            // empty and the function returns at once.
            val key = TranscriptNames.projectKey(projectPath)
            backingStore.projectDir(key)
                .takeIf { file -> file.isDirectory }
                ?.let { listOf(Pair<File, String?>(it, key)) }
                .orEmpty()
        }
    if (projects.isEmpty()) {
        return emptyList()
    }
    // Active ids and the clock are read once, so every file is judged against the same snapshot.
    val activeIds = backingStore.activeIds()
    val nowMillis = backingStore.nowMillis()

    projects.forEach { project ->
        summaries +=
            project.first
                .listFiles { file -> file.isFile && file.extension == "jsonl" }
                .orEmpty()
                .mapNotNull { file ->
                    val id = file.nameWithoutExtension
                    when {
                        !TranscriptNames.isSessionId(id) -> return@mapNotNull null
                        // Files are rejected by filename before being read; the summary's own id
                        // is checked again below, since it comes from the summarizer rather than
                        // from the filename.
                        id in knownIds || id in forgottenIds || id in activeIds -> return@mapNotNull null
                    }
                    val lastModified = file.lastModified()
                    when {
                        lastModified <= 0L -> return@mapNotNull null
                        // Recently touched files are skipped: with minAge 5000, a file modified
                        // 2000 ms ago is left out, because 2000 < 5000.
                        nowMillis - lastModified < backingStore.minAge -> return@mapNotNull null
                    }
                    val summary =
                        runCatching {
                            // If summarize throws, the failure is logged and only that file is
                            // dropped, so one bad transcript doesn't abort the scan.
                            backingStore.summarize(nowMillis, file, project.second)
                        }.onFailure {
                            Log.w("ClaudeTranscriptStore", "Could not inspect Claude transcript ${file.name}", it)
                        }.getOrNull() ?: return@mapNotNull null
                    // Skip known, forgotten, active and duplicate sessions, and those started by the SDK CLI
                    when {
                        summary.id in knownIds -> return@mapNotNull null
                        summary.id in forgottenIds -> return@mapNotNull null
                        summary.id in activeIds -> return@mapNotNull null
                        // HashSet.add returns false for a repeated id, so only the first file
                        // yielding a given summary id is kept.
                        !seenIds.add(summary.id) -> return@mapNotNull null
                        summary.entrypoint == "sdk-cli" -> return@mapNotNull null
                    }
                    summary
                }
    }

    return summaries
        .sortedByDescending { summary -> summary.updatedAt }
}
