/*
 * The chat view model's members under the names the chat's per-message actions use
 * (ActionFunctionAdapter): its state flow, its runtime, the open session's id, the pending
 * question entries (read and replaced) and the workspace folder a new chat starts in; and whether
 * the open session is pending (ChatSessionSelectJob): not ready yet, so what is sent meanwhile waits
 * in the view model's pending messages. A state's value in the getter form the mode callback
 * (ModeChangeHandler) reads it by.
 */
package app.ui2

import androidx.compose.runtime.State
import app.chat.ChatSessionViewModel
import app.chat.ChatUiState
import app.chat.QuestionEntry
import app.runtime.AgentRuntime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

internal val ChatSessionViewModel._stateFlow: MutableStateFlow<ChatUiState> get() = _state

internal val ChatSessionViewModel.backend: AgentRuntime? get() = client

internal val ChatUiState.sessionId: String? get() = activeSessionId

/** The open session's id in the call form PendingTextSubmitter reads it by. */
internal fun ChatUiState.activeSessionId(): String? = activeSessionId

internal val ChatUiState.isPending: Boolean get() = !isSessionReady

internal val ChatUiState.questions: List<QuestionEntry> get() = pendingQuestions

internal fun ChatUiState.copy(questions: List<QuestionEntry>): ChatUiState = copy(pendingQuestions = questions)

internal fun ChatSessionViewModel.selectWorkspace(directory: String?) = _state.update { it.copy(workingDirectory = directory) }

internal fun <T> State<T>.getValue(): T = value
