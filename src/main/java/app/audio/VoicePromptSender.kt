/*
 * Sends spoken prompt text to the agent runtime, creating a session first if the assistant has
 * none, and reports any failure through showError.
 */
package app.audio

import androidx.core.content.edit
import com.dalvaro.andcode.R
import com.dalvaro.andcode.core.api.PromptRequest
import app.runtime.AgentRuntime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class VoicePromptSender(private val viewModel: AssistantSession, private val client: AgentRuntime, private val text: String) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The session title keeps at most 48 prompt characters, so a 100-character prompt yields
        // "Voice: " followed by its first 48 characters.
        try {
            // Reuse the current session, or create one titled after the prompt.
            val sessionId =
                viewModel.sessionId ?: client.createSession(
                    "Voice: ${text.take(48)}",
                    viewModel.workspacePath,
                ).id.also { viewModel.sessionId = it }
            // With continuous_conversation enabled, the session id is also stored under
            // assistant_session_id; otherwise it is kept only on the view model.
            val prefs = viewModel.settings.prefs
            if (prefs.getBoolean("continuous_conversation", false)) {
                prefs.edit {
                    putString(
                        "assistant_session_id",
                        sessionId,
                    )
                }
            }
            // Assistant-specific provider and model ids take priority, the general provider_id and
            // model_id keys are fallbacks, and any of these values may end up null.
            client.prompt(
                sessionId,
                PromptRequest(
                    text,
                    prefs.getString("assistant_provider_id", null)
                        ?: prefs.getString("provider_id", null),
                    prefs.getString("assistant_model_id", null)
                        ?: prefs.getString("model_id", null),
                    prefs.getString("agent_id", null),
                ),
            )
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Throwable) {
            viewModel.showError(exception.message ?: viewModel.context.getString(R.string.assistant_prompt_failed))
        }
    }
}
