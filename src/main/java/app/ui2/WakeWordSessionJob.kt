/*
 * Runs a repeated speech-recognition session: it registers a fresh random session id with the
 * running WakeWordService, then loops over listening rounds. Each round collects a callback flow
 * built for the device's first locale into a ScopeCollector. After each round the pending text is
 * folded into the transcript and the silence counter is updated, and the loop continues only while
 * the round ended with RESTART. However the loop exits, including by cancellation or exception,
 * the session id is released and the controller is told the wake session finished.
 */
package app.ui2

import android.content.Context
import app.audio.ListenResult
import app.audio.RecognitionRequest
import app.audio.RecognitionResult
import app.audio.RecognitionState
import app.audio.SpeechListener
import app.chat.ChatSessionViewModel
import app.flow.ScopeCollector
import app.settings2.SessionCleanup
import app.text.TextAccumulator
import com.dalvaro.andcode.feature.wakeword.WakeWordService
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.callbackFlow

class WakeWordSessionJob(
    val engine: SpeechListener,
    val context: Context,
    val controller: ChatSessionViewModel,
) {
    suspend fun run() {
        val accumulator = RecognitionResult()
        val listenState = RecognitionState()
        val sessionId = UUID.randomUUID().toString()
        val service = WakeWordService.instance
        if (service != null) {
            // The id and the refresh happen under the service's monitor, so other code
            // synchronized on the same instance sees them together.
            synchronized(service) {
                service.activeSessionId = sessionId
                service.refreshState()
            }
        }
        try {
            while (true) {
                listenState.heardSpeech = false
                listenState.roundActive = true
                val listenResult = Ref.ObjectRef<ListenResult>()
                // RESTART is the default, so a round whose collector sets nothing leads to another
                // round.
                listenResult.element = ListenResult.RESTART

                val configuration = context.resources.configuration
                val locale = configuration.locales.get(0)
                val langTag = if (locale != null) {
                    // A blank language tag or a missing locale falls back to en-US.
                    locale.toLanguageTag().takeUnless { it.isBlank() } ?: "en-US"
                } else {
                    "en-US"
                }

                val flow = callbackFlow(RecognitionRequest(engine, langTag, null))
                flow.collect(ScopeCollector(controller, listenState, accumulator, listenResult, 5))

                val merged = TextAccumulator.merge(accumulator.transcript, accumulator.pendingText)
                accumulator.transcript = merged
                accumulator.pendingText = ""
                accumulator.displayText = merged
                accumulator.interimText = ""
                accumulator.errorMessage = null

                // A round without speech counts towards the silent rounds
                if (listenState.roundActive) {
                    val count = listenState.silentRounds
                    // Example: with silentRounds at 2, a round with no speech makes it 3, while
                    // any heard speech resets it to 0.
                    listenState.silentRounds = if (listenState.heardSpeech) 0 else count + 1
                    listenState.heardSpeech = false
                    listenState.roundActive = false
                }

                if (listenResult.element != ListenResult.RESTART) break

                // Before the next round the loop waits 200 ms, resumes listening, and shows the
                // transcript only if it has text.
                delay(200L)
                controller.resumeListening()
                if (!accumulator.transcript.isBlank()) {
                    controller.showTranscript(accumulator.transcript)
                }
            }
        } finally {
            SessionCleanup.release(sessionId)
            controller.finishWakeSession()
        }
    }
}
