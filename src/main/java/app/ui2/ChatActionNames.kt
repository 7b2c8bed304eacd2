/*
 * The chat view model's members under the names the chat's per-message actions use
 * (ActionFunctionAdapter): its state flow, its runtime, the open session's id and the workspace
 * folder a new chat starts in.
 */
package app.ui2

import app.chat.ChatSessionViewModel
import app.chat.ChatUiState
import app.runtime.AgentRuntime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

internal val ChatSessionViewModel._stateFlow: MutableStateFlow<ChatUiState> get() = _state

internal val ChatSessionViewModel.backend: AgentRuntime? get() = client

internal val ChatUiState.sessionId: String? get() = activeSessionId

internal fun ChatSessionViewModel.selectWorkspace(directory: String?) = _state.update { it.copy(workingDirectory = directory) }
