/*
 * Runs one prompt with a given provider and model (SuspendRequestAction).
 */
package data

interface PromptService {
    suspend fun runPrompt(providerId: String, modelId: String, prompt: String)
}
