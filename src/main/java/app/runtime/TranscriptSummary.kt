/*
 * What the app learns of a Claude Code transcript before importing it: the session id, its working
 * directory, a title from the first prompt, when it started and was last written, and how it was
 * started (entrypoint "cli" for the terminal, "sdk-cli" for runs the app itself made).
 */
package app.runtime

data class TranscriptSummary(
    val id: String,
    val directory: String?,
    val title: String,
    val created: Long,
    val updatedAt: Long,
    val entrypoint: String?,
)
