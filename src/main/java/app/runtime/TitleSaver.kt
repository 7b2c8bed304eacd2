/*
 * Runs title generation on the IO dispatcher, then stores the title on the session only when one
 * came back.
 */
package app.runtime

import com.dalvaro.andcode.core.api.PromptRequest

/** Generates a title off the main thread, then stores it on [sessionId]. */
private suspend fun saveTitle(
    service: AntigravityBackend,
    sessionId: String,
    request: PromptRequest,
) {
    val title = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        generateTitle(service, request)
    }
    if (title != null) service.store.updateTitle(sessionId, title)
}
