/*
 * The steps of one spoken exchange in AssistantSession. handleSpeechEvent follows a recognition
 * pass: partial text is shown as it comes, final text becomes the query, silence or no match
 * before any speech asks for another pass, other errors are shown. runAssistantTurn starts a turn
 * and sends the prompt (VoicePromptSender); collectEvents follows the runtime's events for the
 * whole showing (EventCollector); SubmitQueryBlock speaks the answer and then listens again when
 * continuous conversation is on.
 */
package app.audio

import android.speech.SpeechRecognizer
import app.runtime.AgentRuntime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlin.jvm.internal.Ref

internal fun handleSpeechEvent(
    session: AssistantSession,
    event: SpeechResult,
    heardSpeech: Ref.BooleanRef,
    outcome: Ref.ObjectRef<ErrorAction>,
) {
    when (event) {
        SpeechReady, SpeechEnded -> Unit
        SpeechStarted -> heardSpeech.element = true
        is PartialResult -> if (event.text.isNotBlank()) {
            heardSpeech.element = true
            session.partialTranscript.value = event.text
        }
        is FinalResult -> if (event.text.isBlank()) {
            outcome.element = ErrorAction.RESTART
        } else {
            session.submitQuery(event.text.trim())
        }
        is SpeechError -> when {
            event.code == SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> outcome.element = ErrorAction.RESTART
            (event.code == SpeechRecognizer.ERROR_SPEECH_TIMEOUT || event.code == SpeechRecognizer.ERROR_NO_MATCH) &&
                !heardSpeech.element -> outcome.element = ErrorAction.RESTART
            else -> session.showError(event.message)
        }
    }
}

internal suspend fun collectEvents(assistant: AgentRuntime, session: AssistantSession) =
    coroutineScope { EventCollector(assistant, session).invoke(this) }

internal suspend fun runAssistantTurn(session: AssistantSession, assistant: AgentRuntime, text: String) {
    session.answerHandled = false
    session.pendingItems.clear()
    session.seenIds.clear()
    coroutineScope { VoicePromptSender(session, assistant, text).invoke(this) }
}

/** Speaks the agent's answer (when spoken answers are on), then listens again or rests. */
internal class SubmitQueryBlock(private val session: AssistantSession, private val answer: String) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val prefs = session.settings.prefs
        if (prefs.getBoolean("tts_enabled", true)) {
            session.voiceState.value = AssistantState.SPEAKING
            session.speak(answer)
        }
        if (prefs.getBoolean("continuous_conversation", false) && session.isShowing) {
            session.startListening()
        } else {
            session.voiceState.value = AssistantState.IDLE
        }
    }
}
