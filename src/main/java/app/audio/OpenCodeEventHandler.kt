/*
 * Turns runtime events into assistant state, acting only on events for the current session id.
 * Text parts and deltas rebuild responseText, and permission requests are either auto-answered or
 * left for the user. The first idle event hands the trimmed answer to SubmitQueryBlock, and errors
 * go through showError.
 */
package app.audio

import com.dalvaro.andcode.R
import com.dalvaro.andcode.core.api.OpenCodeEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** Maps OpenCode events into the assistant's conversational state. */
internal class OpenCodeEventHandler(private val viewModel: AssistantSession) : FlowCollector<OpenCodeEvent> {
    override suspend fun emit(event: OpenCodeEvent) {
        when (event) {
            is OpenCodeEvent.MessagePartUpdated -> {
                val part = event.part
                // The prompt's own text parts come back too; only the agent's parts are the answer.
                if (part.sessionId == viewModel.sessionId && part.type == "text" && part.messageId !in viewModel.promptMessageIds) {
                    // Key by part id (falling back to message id) so a re-sent part
                    // replaces its earlier text instead of being appended.
                    val key = part.id ?: part.messageId ?: "text"
                    // Recording the key lets later deltas for this part be accepted, while deltas
                    // for unknown parts are dropped.
                    viewModel.seenIds.add(key)
                    viewModel.pendingItems[key] = part.text.orEmpty()
                    // Rebuilds the full response by joining all part texts, so parts "Hel" and
                    // "lo" become "Hello".
                    viewModel.response.value = viewModel.pendingItems.values.joinToString(separator = "")
                    viewModel.voiceState.value = AssistantState.THINKING
                }
            }

            is OpenCodeEvent.MessagePartDelta ->
                if (event.sessionId == viewModel.sessionId && event.field == "text" &&
                    event.partId in viewModel.seenIds
                ) {
                    // Appends the delta to the stored text, or to an empty string if none is
                    // stored; "Hel" plus the delta "lo" stores "Hello".
                    viewModel.pendingItems[event.partId] = (viewModel.pendingItems[event.partId] ?: "") + event.delta
                    viewModel.response.value = viewModel.pendingItems.values.joinToString(separator = "")
                    viewModel.voiceState.value = AssistantState.THINKING
                }

            is OpenCodeEvent.PermissionAsked -> if (event.request.sessionId == viewModel.sessionId) {
                // With auto_accept_permissions on, the request is answered ONCE in the background
                // and the UI state is left as it is; nothing happens if no client is set.
                if (viewModel.settings.prefs.getBoolean("auto_accept_permissions", false)) {
                    val request = event.request
                    viewModel.assistant?.let { client ->
                        viewModel.scope.launch(block = PermissionOnceReplier(client, request) {
                            viewModel.pendingPermission.value = request
                            viewModel.voiceState.value = AssistantState.PERMISSION
                        })
                    }
                } else {
                    viewModel.pendingPermission.value = event.request
                    viewModel.voiceState.value = AssistantState.PERMISSION
                }
            }

            is OpenCodeEvent.SessionIdle -> if (event.sessionId == viewModel.sessionId && !viewModel.answerHandled) {
                // Setting this flag first keeps a second idle event from submitting the same
                // answer again.
                viewModel.answerHandled = true
                val answer = viewModel.response.value.trim()
                // An answer of only whitespace trims to empty and is shown as an error instead of
                // being submitted.
                if (answer.isEmpty()) {
                    viewModel.showError(viewModel.context.getString(R.string.assistant_empty_answer))
                } else {
                    viewModel.pendingJob =
                        viewModel.scope.launch(block = SubmitQueryBlock(viewModel, answer))
                }
            }

            is OpenCodeEvent.SessionError ->
                if ((event.sessionId == null || event.sessionId == viewModel.sessionId) &&
                    !event.isAbort
                ) {
                    // A null session id matches any session, and aborted sessions produce no
                    // error.
                    viewModel.showError(event.message ?: viewModel.context.getString(R.string.assistant_generic_error))
                }

            is OpenCodeEvent.PermissionReplied ->
                if (event.sessionId == viewModel.sessionId &&
                    viewModel.pendingPermission.value?.id == event.requestId
                ) {
                    // The prompt is cleared only when the reply matches the pending request id.
                    viewModel.pendingPermission.value = null
                }

            is OpenCodeEvent.MessageUpdated ->
                if (event.info.sessionId == viewModel.sessionId && event.info.role == "user") {
                    viewModel.promptMessageIds.add(event.info.id)
                }

            // These event types do not change the assistant state.
            OpenCodeEvent.ServerConnected,
            is OpenCodeEvent.SessionCreated,
            is OpenCodeEvent.SessionUpdated,
            is OpenCodeEvent.SessionStatusChanged,
            is OpenCodeEvent.QuestionAsked,
            is OpenCodeEvent.Unknown,
            -> Unit
        }
    }
}
