/*
 * Holds three untyped arguments whose meaning depends on kind and casts them only when invoked.
 * Kind 0 stores a selection and empties a list, kind 1 toggles playback of a voice sample, and any
 * other kind builds a terminal view model. An argument of the wrong type fails with
 * ClassCastException at invoke time, not at construction.
 */
package app.ui2

import androidx.compose.runtime.MutableState

import app.audio.SpeechAction
import app.audio.SpeechManager
import app.audio.SpeechStatus
import app.audio.speakText
import app.voice.speechEngineConfig
import app.voice.voiceOptions
import app.settings2.ProviderSettingsViewModel
import app.adb.discovery.Repository as TerminalViewModel

import com.dalvaro.andcode.AndCodeApplication

import kotlinx.coroutines.launch

// Several small callbacks sharing one class; kind selects which one runs.
class SpeechActions(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int,
) : () -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        when (kind) {
            // First is the new SelectedEntry, second the state that receives it, and third a list
            // state cleared in the same call.
            0 -> {
                (second as MutableState<Any?>).value = first
                (third as MutableState<List<Any>>).value = emptyList()
                return Unit
            }
            1 -> {
                // First is the SpeechManager, second the settings view model whose stored voice is
                // used, and third the sample text to speak.
                val voice = voiceOptions((second as ProviderSettingsViewModel).preferences)
                val speechManager = first as SpeechManager
                val sampleText = third as String
                val status = speechManager.mutableState
                val current = status.value
                // A running or preparing sample is stopped, otherwise a new one starts.
                val action = if (current != SpeechStatus.PREPARING && current != SpeechStatus.SPEAKING) {
                    SpeechAction.SPEAK
                } else {
                    SpeechAction.STOP
                }
                val engine = speechManager.engine
                when (action) {
                    SpeechAction.SPEAK -> {
                        // The previous job is cancelled before a new one starts, so the stored job
                        // is always the newest sample.
                        speechManager.job?.cancel()
                        engine.reconfigure(speechEngineConfig(voice))
                        // Status is set before launch, so a second tap while the job starts
                        // already takes the STOP branch.
                        status.value = SpeechStatus.PREPARING
                        speechManager.job = speechManager.scope.launch {
                            speechManager.speakText(sampleText)
                        }
                    }
                    SpeechAction.STOP -> {
                        // Cancels the job, drops its reference, halts the player and resets status
                        // to IDLE, so the next call speaks again.
                        speechManager.job?.cancel()
                        speechManager.job = null
                        engine.engine.stop()
                        status.value = SpeechStatus.IDLE
                    }
                }
                return Unit
            }
            else -> {
                // First is the application, and second and third are passed as the two strings of
                // TerminalViewModel. Unlike the other branches, this one returns the new object
                // instead of Unit.
                val app = first as AndCodeApplication
                return TerminalViewModel(app, second as String?, third as String?)
            }
        }
    }
}
