/*
 * The chat screen's actions on a ChatSessionViewModel that go beyond its own members: stopping the
 * run, cancelling a queued message, and answering permission and question requests. Each runs its
 * runtime call in the view model's scope.
 */
package app.chat

import androidx.lifecycle.viewModelScope
import app.runtime.PermissionChoice
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Aborts the open session's run; later idle events of the session count again first. */
fun ChatSessionViewModel.stopRun() {
    val runtime = client ?: return
    val sessionId = _state.value.activeSessionId ?: return
    unignoreSession(sessionId)
    viewModelScope.launch(block = AbortRunJob(this, sessionId, runtime))
}

/** Takes the queue entry [id] out of the queue, and its bubble off the screen. */
fun ChatSessionViewModel.cancelQueuedMessage(id: String) {
    val entry = _queuedMessages.value.firstOrNull { it.id == id } ?: return
    updateQueue { queue -> queue.filterNot { it.id == id } }
    val bubbleId = entry.messageId ?: return
    _state.update { state -> state.copy(messages = state.messages.filterNot { it.id == bubbleId }) }
}

/** Answers the pending permission request [requestId]; [remember] keeps the answer for the session. */
fun ChatSessionViewModel.respondToPermission(requestId: String, choice: PermissionChoice, remember: Boolean) {
    val runtime = client ?: return
    val request = _state.value.pendingPermissions.firstOrNull { it.id == requestId } ?: return
    // The handler's last argument is the id its answered request is dropped by.
    val handler = PermissionResponseHandler(runtime, request, choice, remember, this, request.id)
    viewModelScope.launch { handler.run() }
}

/** Answers the pending question [questionId] with [answer]; a failed answer puts the question back. */
fun ChatSessionViewModel.answerQuestion(questionId: String, answer: String) {
    val runtime = client ?: return
    val entry = _state.value.pendingQuestions.firstOrNull { it.request.id == questionId } ?: return
    val request = entry.request
    _state.update { state -> state.copy(pendingQuestions = state.pendingQuestions - entry) }
    viewModelScope.launch {
        runCatching { runtime.answerQuestion(request.sessionId, request.id, answer, "") }.onFailure {
            addQuestionRequest(request)
            handleError(it)
        }
    }
}

/** Declines the pending question [questionId]. */
fun ChatSessionViewModel.rejectQuestion(questionId: String) {
    val runtime = client ?: return
    val entry = _state.value.pendingQuestions.firstOrNull { it.request.id == questionId } ?: return
    val request = entry.request
    _state.update { state -> state.copy(pendingQuestions = state.pendingQuestions - entry) }
    viewModelScope.launch {
        runCatching { runtime.rejectQuestion(request.sessionId, request.id) }.onFailure { handleError(it) }
    }
}
