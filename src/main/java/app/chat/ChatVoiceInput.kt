/*
 * The chat's voice input: a WakeWordSessionJob listens in rounds and ScopeCollector (kind 5) folds
 * the recognizer's results into the composer's draft through these members. The composer shows
 * the transcript as its text, and a prompt sent empties the transcript; an error that ends the
 * listening is shown as the screen's error.
 */
package app.chat

import android.content.Context
import androidx.lifecycle.viewModelScope
import app.audio.SpeechListener
import app.ui2.WakeWordSessionJob
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Starts listening, or stops the listening that is going. */
fun ChatSessionViewModel.toggleVoiceInput(context: Context) {
    val running = voiceJob
    if (running != null && running.isActive) {
        running.cancel()
        return
    }
    _state.update { it.copy(isListening = true, isProcessingSpeech = false, isSpeechDetected = false) }
    voiceJob = viewModelScope.launch { WakeWordSessionJob(SpeechListener(context), context, this@toggleVoiceInput).run() }
}

/** The transcript so far becomes the composer's text. */
fun ChatSessionViewModel.updateTranscript(text: String) {
    _state.update { it.copy(draftText = text, draftTextWasUpdated = true, isSpeechDetected = text.isNotBlank()) }
}

/** The prompt went out: the dictation goes on from an empty transcript. */
fun ChatSessionViewModel.resetTranscript() {
    voiceTranscript?.apply { text = ""; pending = ""; partialText = ""; finalText = "" }
}

/** An error that ended the listening. */
fun ChatSessionViewModel.showSpeechError(message: String?) {
    _state.update { it.copy(errorMessage = message, isListening = false, isProcessingSpeech = false) }
}

/** Another listening round begins. */
fun ChatSessionViewModel.resumeListening() {
    _state.update { it.copy(isListening = true, isProcessingSpeech = false) }
}

/** The listening has ended, however it ended. */
fun ChatSessionViewModel.finishWakeSession() {
    _state.update { it.copy(isListening = false, isProcessingSpeech = false, isSpeechDetected = false) }
}
