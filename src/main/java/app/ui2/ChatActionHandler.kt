/*
 * Turns chat UI events into view model calls, with the branch fixed by the kind given at
 * construction. Session metas either open a session by id or, for a command meta, rewrite the view
 * model's state flow in a retry loop. Sending and retrying both reset composer state first, and a
 * retry is only launched when a runtime and a session exist and nothing is running.
 */
package app.ui2

import androidx.lifecycle.viewModelScope
import app.agent.Assistant
import app.chat.ChatSessionViewModel
import app.chat.CommandSessionMeta
import app.chat.CommandStatus
import app.chat.ConnectionState
import app.chat.ExistingSessionMeta
import app.chat.ForkedSessionMeta
import app.chat.RetryMessageTask
import app.chat.SessionContext
import app.chat.SessionMeta
import app.chat.SessionMetaMapper
import kotlinx.coroutines.launch

/**
 * Chat action callbacks, chosen by [kind]:
 * 0 opens or sets up the session described by a session meta;
 * 1 sends the given text;
 * any other kind retries from the message with the given id.
 */
class ChatActionHandler(
    private val viewModel: ChatSessionViewModel,
    private val stateHolder: S.Y_2<Any?>,
    private val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(arg: Any?) {
        when (kind) {
            0 -> {
                val connectionResult = arg as SessionMeta
                // The state holder is cleared before any branch can throw.
                stateHolder.value = null
                val isSuccess = connectionResult is ExistingSessionMeta || connectionResult is ForkedSessionMeta
                val stateFlow = viewModel.state
                if (isSuccess) {
                    val sessionId = connectionResult.sessionId()
                    if (sessionId != null) {
                        // The title falls back to the session id, so a meta without a title still
                        // opens. The third slot is the session's directory, which the meta does not
                        // carry (the resume id went there).
                        viewModel.openSessionWithTitle(sessionId, connectionResult.title() ?: sessionId, null, true)
                    }
                } else {
                    if (connectionResult !is CommandSessionMeta) {
                        // Any meta that is not existing, forked or command ends here.
                        throw I0.e_2(0)
                    }
                    val errorResult = connectionResult
                    val currentState: ConnectionState = stateFlow.value
                    val resultSessionContext = currentState.sessionContext
                    // The context comes from the state when present, otherwise it is built from
                    // the session id, title and preferred resume id; with neither it stays null.
                    val sessionContext: SessionContext? = resultSessionContext ?: currentState.sessionId?.let { sessionId ->
                        SessionContext(sessionId, currentState.sessionTitle, currentState.preferredResumeId)
                    }
                    // Only the first command while none is pending saves the generating and queued
                    // pair and clears isInitialized, so a later command keeps the first snapshot.
                    if (viewModel.pendingCommandName == null) {
                        viewModel.pendingPreview = Pair(currentState.isGenerating, currentState.isQueued)
                        viewModel.isInitialized = false
                    }
                    viewModel.pendingCommandName = errorResult.commandName
                    var updated: ConnectionState
                    // Each pass rebuilds the update from a fresh read of stateFlow.value and
                    // repeats for as long as k reports false.
                    do {
                        val current: ConnectionState = stateFlow.value
                        val errorTitle = errorResult.title()
                            ?: errorResult.name
                            ?: viewModel.defaultTitle
                        val messages = SessionMetaMapper.initialMessages(errorResult)
                        updated = current.copy(
                            sessionTitle = errorTitle,
                            sessionContext = sessionContext,
                            isLoadingHistory = true,
                            messages = messages,
                            isGenerating = errorResult.status == CommandStatus.STARTED,
                            isAborting = false,
                            isQueued = false,
                            lastError = null,
                        )
                    } while (!stateFlow.k(current, updated))
                }
            }
            1 -> {
                val text = arg as String
                // Composer state is reset before the send, with no other arguments passed to
                // sendMessage.
                resetComposerState(viewModel, stateHolder)
                viewModel.sendMessage(text, null, null, false)
            }
            else -> {
                val messageId = arg as String
                resetComposerState(viewModel, stateHolder)
                val triggersCommand = viewModel.runtime
                // Without a runtime the retry only resets composer state and stops.
                if (triggersCommand != null) {
                    val stateFlow = viewModel.state
                    val currentState: ConnectionState = stateFlow.value
                    val sessionId2 = currentState.sessionId
                    // A retry is skipped without a session id, while generating or loading
                    // history, or while isClosed is set.
                    if (sessionId2 != null &&
                        !currentState.isGenerating &&
                        !currentState.isLoadingHistory &&
                        !viewModel.isClosed
                    ) {
                        val isOpenCode = (triggersCommand as? Assistant)?.agentInfo()?.isOpenCode == true
                        val resolvedIdentity = currentState.messages
                        val tryAgainCommand = currentState.revision
                        val resolvedSessionContext = currentState.sessionTitle
                        // The preferred resume id wins over the state's resume id when both are
                        // set.
                        val resumeSessionId = currentState.preferredResumeId ?: currentState.resumeId
                        // Setting isClosed before the launch makes a second retry fail the check
                        // above until something clears the flag.
                        viewModel.isClosed = true
                        viewModel.viewModelScope.launch(
                            block = RetryMessageTask(
                                isOpenCode,
                                resolvedIdentity,
                                messageId,
                                resolvedSessionContext,
                                viewModel,
                                triggersCommand,
                                sessionId2,
                                tryAgainCommand,
                                resumeSessionId,
                                null,
                            ),
                        )
                    }
                }
            }
        }
    }
}
