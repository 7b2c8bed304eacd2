/*
 * Builds a title prompt from a chat's first message, runs it as one one-shot CLI job and trims the
 * reply down to a title, or gives null.
 */
package app.runtime

import com.dalvaro.andcode.core.api.PromptRequest

/** Generates a short chat title with a one-shot job, preferring a low-tier flash model, or `null`. */
internal suspend fun generateTitle(
    service: AntigravityBackend,
    request: PromptRequest,
): String? {
    val store = service.store
    val text = request.text
    // Any running job means no title is generated at all.
    if (store.activeJobs.isNotEmpty()) return null
    val status = store.readyProvider() ?: return null
    if (!store.isEnabled()) return null
    val models = store.cachedModels.orEmpty()
    // Falls back to the first cached model; with none cached, no model id is passed.
    val model = models.firstOrNull { "flash" in it.id && it.tier == "low" } ?: models.firstOrNull()
    val titlePrompt = buildString {
        append("Reply with a title of at most 6 words for a chat that starts with the ")
        append("following message. Reply with the title only, no quotes, no punctuation at ")
        append("the end, in the same language as the message.\n\n")
        append(text.take(2000))
    }
    val jobArgs = CliArgs.modelArgs(model?.id, null).toMutableList()
    jobArgs.addAll(AgentMode.PLAN.args)
    jobArgs += "--print"
    jobArgs += titlePrompt
    val raw = runOrNull { store.runOneShot(status, jobArgs) } ?: return null
    // The first non-empty output line is the title.
    val title = raw.lineSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .firstOrNull()
    // Caps the title at 40 characters, e.g. a reply "  \n Fix login bug" gives "Fix login bug".
    return title?.take(40)
}
