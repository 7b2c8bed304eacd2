/*
 * Sends the user's permission choice to the runtime and updates the assistant session: on success
 * it clears the pending request and returns to THINKING, and on failure it shows an error.
 */
package app.audio

import com.dalvaro.andcode.R
import com.dalvaro.andcode.core.api.PermissionRequest
import app.runtime.AgentRuntime
import app.runtime.PermissionChoice
import kotlinx.coroutines.CoroutineScope

internal class PermissionReplyHandler(private val session: AgentRuntime, private val request: PermissionRequest, private val reply: PermissionChoice, private val viewModel: AssistantSession) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            // The final flag is true only when the reply is ALWAYS.
            session.respondToPermission(request.sessionId, request.id, reply, reply == PermissionChoice.ALWAYS)
        }.onSuccess {
            viewModel.pendingPermission.value = null
            viewModel.voiceState.value = AssistantState.THINKING
        }.onFailure { exception ->
            viewModel.showError(exception.message ?: viewModel.context.getString(R.string.assistant_permission_reply_failed))
        }
    }
}
