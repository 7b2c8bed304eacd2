/*
 * Runs a prompt for the given provider and model inside a coroutine. Any thrown failure other than
 * cancellation is caught and handed to the view model's handleError instead of being propagated.
 */
package app.chat

import data.PromptService
import kotlinx.coroutines.CoroutineScope

class SuspendRequestAction(
    val service: PromptService,
    val providerId: String,
    val modelId: String,
    val prompt: String,
    val handler: ChatSessionViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatchingCancellable { service.runPrompt(providerId, modelId, prompt) }
            .exceptionOrNull()
            ?.let { handler.handleError(it) }
    }
}
