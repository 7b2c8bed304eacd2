/*
 * The chat's question entries and patch parts: a question request with the option labels chosen
 * per question, its error and whether its answer is on its way; a patch (the files a message
 * changed) and its diff while it loads or when none can be had. The tasks answer or cancel a
 * question on the runtime and load a patch's diff (the changes of its files in the session).
 */
package com.dalvaro.andcode.feature.chat

import app.chat.ChatSessionViewModel
import app.runtime.AgentRuntime
import com.dalvaro.andcode.core.api.QuestionRequest
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

data class QuestionEntry(
    val request: QuestionRequest,
    val selections: List<List<String>> = emptyList(),
    val error: String? = null,
    val pressed: Boolean = false,
) {
    /** The request, under the name the chat's list rows (ItemMapper) read it by. */
    val question: QuestionRequest get() = request
}

sealed class ChatPart {
    data class Patch(val id: String, val files: List<String>) : ChatPart()
}

data class PatchDiffLoading(val id: String, val files: List<String>)

data class PatchDiffUnavailable(val id: String, val files: List<String>)

/** Sends the answers (one line per question, its labels comma separated); a failure shows on the entry. */
class SubmitQuestionTask(
    private val backend: AgentRuntime,
    private val questionId: String,
    private val answers: List<List<String>>,
    private val vm: ChatSessionViewModel,
    private val entry: QuestionEntry,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            backend.answerQuestion(entry.request.sessionId, questionId, answers.joinToString("\n") { it.joinToString(", ") }, "")
            vm._state.update { s -> s.copy(pendingQuestions = s.pendingQuestions.filterNot { it.request.id == questionId }) }
            vm.onQuestionResolved(questionId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            vm._state.update { s ->
                s.copy(pendingQuestions = s.pendingQuestions.map { if (it.request.id == questionId) it.copy(pressed = false, error = e.message ?: e.toString()) else it })
            }
        }
    }
}

/** Declines the question on the runtime; a failure puts the entry back with the error. */
class CancelQuestionTask(
    private val backend: AgentRuntime,
    private val questionId: String,
    private val vm: ChatSessionViewModel,
    private val entry: QuestionEntry,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            backend.rejectQuestion(entry.request.sessionId, questionId)
            vm.onQuestionResolved(questionId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            vm._state.update { s -> s.copy(pendingQuestions = s.pendingQuestions + entry.copy(error = e.message ?: e.toString())) }
        }
    }
}

/** The session's changes (up to the message, when one is given) of the patch's files, or unavailable. */
class LoadPatchDiffTask(
    private val vm: ChatSessionViewModel,
    private val backend: AgentRuntime,
    private val sessionId: String,
    private val messageId: String?,
    private val patch: ChatPart.Patch,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val diff = try {
            backend.sessionDiff(sessionId, vm._state.value.sessionDirectory, messageId)
                .filter { patch.files.isEmpty() || it.path in patch.files }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        vm._state.update { it.copy(patchDiff = diff ?: PatchDiffUnavailable(patch.id, patch.files)) }
    }
}
