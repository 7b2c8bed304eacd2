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
import app.audio.RetryTracker
import app.audio.SpeechListener
import app.audio.TranscriptBuilder
import app.chat.ChatSessionViewModel
import app.chat.finishWakeSession
import app.chat.resumeListening
import app.chat.updateTranscript
import app.flow.ScopeCollector
import app.text.TextAccumulator
import com.dalvaro.andcode.feature.wakeword.WakeWordService
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

class WakeWordSessionJob(
    val engine: SpeechListener,
    val context: Context,
    val controller: ChatSessionViewModel,
) {
    suspend fun run() {
        val accumulator = TranscriptBuilder().also { controller.voiceTranscript = it }
        val listenState = RetryTracker()
        val sessionId = UUID.randomUUID().toString()
        val service = WakeWordService.instance
        if (service != null) {
            // The id and the refresh happen under the service's monitor, so other code
            // synchronized on the same instance sees them together.
            synchronized(service) {
                service.activeSessionId = sessionId
                service.updateState()
            }
        }
        try {
            while (true) {
                listenState.hadText = false
                listenState.needsReset = true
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

                val flow = engine.recognize(langTag)
                flow.collect(ScopeCollector(controller, listenState, accumulator, listenResult, 5))

                val merged = TextAccumulator.merge(accumulator.text, accumulator.pending)
                accumulator.text = merged
                accumulator.pending = ""
                accumulator.finalText = merged
                accumulator.partialText = ""
                accumulator.errorMessage = null

                // A round without speech counts towards the silent rounds
                if (listenState.needsReset) {
                    val count = listenState.attempts
                    // Example: with silentRounds at 2, a round with no speech makes it 3, while
                    // any heard speech resets it to 0.
                    listenState.attempts = if (listenState.hadText) 0 else count + 1
                    listenState.hadText = false
                    listenState.needsReset = false
                }

                if (listenResult.element != ListenResult.RESTART) break

                // Before the next round the loop waits 200 ms, resumes listening, and shows the
                // transcript only if it has text.
                delay(200L)
                controller.resumeListening()
                if (!accumulator.text.isBlank()) {
                    controller.updateTranscript(accumulator.text)
                }
            }
        } finally {
            WakeWordService.releaseSession(sessionId)
            controller.finishWakeSession()
        }
    }
}
